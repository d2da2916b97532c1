/*
 * Reads bits most-significant first from a byte array, or from a sub-range of one, and returns up
 * to 32 bits at a time as an int. readBits checks the remaining bit count and then calls readBit
 * once per bit, shifting each bit into place. Both methods hold the instance lock, so the byte
 * position, bit position and remaining count always change together.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import java.io.IOException;

/** Wraps around a byte array to deliver bit-by-bit reading. */
class BitInputStream 
{
	private byte[]	mBuffer;
	private int		mCurrentByte;
	private byte 	mNextBit = 0;
	private int 	mBitsLeft = 0;
	
	public BitInputStream(byte[] buffer)
	{
		mBuffer = buffer;
		mCurrentByte = 0;			// Big endian representation.
		mBitsLeft = buffer.length * 8;
	}
	
	public BitInputStream(byte[] buffer, int offsetInBytes, int sizeInBytes) throws IOException
	{
		mBuffer = buffer;
		mCurrentByte = offsetInBytes;
		// The range check runs after the fields are set, so an out-of-range offset and size throw
		// before any read can touch the array.
		mBitsLeft = sizeInBytes * 8;
		
		if (offsetInBytes + sizeInBytes > buffer.length)
			throw new IOException("byte buffer is not long enough");
	}
	
	private byte readBit() 
	{
		synchronized (this) 
		{
			// Moving to the next byte is deferred to the start of the following read, so the move
			// happens only when another bit is actually requested.
			if (mNextBit == 8) 
			{
				mCurrentByte++;
				mNextBit = 0;
			}
			
			if (mBitsLeft < 1) 
				return -1;

			// Bits are taken from the top down: with mNextBit at 0 the mask is 0x80, and with
			// mNextBit at 7 it is 0x01.
			byte bit = (byte) (((mBuffer[mCurrentByte] & (1 << (7 - mNextBit))) > 0) ? 1 : 0);
			mNextBit++;
			mBitsLeft--;
			
			return bit;
		}
	}
	
	public synchronized int readBits(int numOfBits) throws IOException
	{
		if (numOfBits > mBitsLeft)
			throw new IOException("not enough bits left to read");
		
		// Only 4 bytes (32 bits) at the most.
		if (numOfBits > Integer.SIZE)
			throw new IOException("can't read that many bits ahead");
		
		int data = 0;
		for (int i = 0; i < numOfBits; i++)
		{
			// The first bit read lands highest: reading 3 bits 1, 0, 1 gives binary 101, which is
			// 5.
			data |= (readBit() << (numOfBits - i - 1));
		}
		return data;
	}
}
