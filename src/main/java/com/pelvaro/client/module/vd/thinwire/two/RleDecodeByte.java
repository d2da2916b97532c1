/*
 * Decodes run-length-coded scan lines of 1 or 4 bits per pixel into a byte array that holds one
 * pixel value per element. readLengths parses each header into rawLength, runLength and runLeft.
 * doRawData unpacks literal bytes, doRunDataLeft repeats the pixels of the previous byte, and
 * doRunDataUp copies pixels from the line above. lastScanLine is the shared state: each column
 * holds the latest pixel written there, so the columns before the current position belong to the
 * current line and the rest to the line above. startDecoding binds the target array and clears
 * lastScanLine, so it must run before the other methods.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

class RleDecodeByte extends RleDecode
{
	/**
	 * Holds the pixels of one encoded scan line, padding included. The in-use length is
	 * scanLineSize, and the array can be longer after it has been reused.
	 */
	private byte[] lastScanLine = new byte[0];
	private byte[] output;
	/**
	 * Keeps the low bitsPerPixel bits of a shifted byte. It is set only for depths 1 and 4.
	 */
	private int pixelMask;
	/**
	 * Number of bytes per encoded scan line, so one line unpacks to scan * 8 / bpp pixels.
	 */
	private int scan;
	private int scanLineSize;
	
	@Override
	protected void doRawData(int length) throws IOException
	{
		// End of the current output line: with stride 10 and outputIndex 23 this is 30. Pixels
		// past this point are not written to output, so the padding pixels at the end of a line's
		// last byte are dropped.
		int pixelsEnd = outputIndex + stride - (outputIndex % stride);
		try
		{
			for (int i = 0; i < length; ++i)
			{
				int raw = stream.readUInt1();
				// Each byte starts again at its own column in lastScanLine. Padding pixels land
				// past stride there, which is why the buffer is scanLineSize long.
				int lastIndex = outputIndex % stride;
				// The most significant pixel comes first: at 4 bits the shifts are 4 then 0, and
				// at 1 bit they run from 7 down to 0.
				for (int shift = 8 - bitsPerPixel; shift >= 0; shift -= bitsPerPixel)
				{
					byte value = (byte) ((raw >> shift) & pixelMask);
					if (outputIndex < pixelsEnd) output[outputIndex++] = value;
					lastScanLine[lastIndex++] = value;
				}
				// Once a line is full, the next byte starts the following line.
				if (outputIndex >= pixelsEnd) pixelsEnd += stride;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// out of range: stop decoding
		}
	}
	
	@Override
	protected void doRunDataLeft(int length)
	{
		int pixelsEnd = outputIndex + stride - (outputIndex % stride);
		int pixelCount = 8 / bitsPerPixel;
		// Points at the previous byte's pixels in lastScanLine. At column 0 it wraps to the end of
		// the buffer: at 4 bits with scanLineSize 20, column 0 gives 18 and column 6 gives 4.
		int copyIndex = ((outputIndex % stride) + scanLineSize - pixelCount) % scanLineSize;
		try
		{
			// Writing starts at the current column, right after the source pixels.
			int lastIndex = (copyIndex + pixelCount + scanLineSize) % scanLineSize;
			int j = copyIndex;
			int count = 0;
			for (int i = 0; i < length; ++i)
			{
				for (int n = pixelCount; n > 0; n--)
				{
					byte value = lastScanLine[j++];
					if (outputIndex < pixelsEnd)
					{
						// Stops the current byte at endIndex; later iterations hit the same check.
						if (outputIndex >= endIndex) break;
						output[outputIndex++] = value;
					}
					lastScanLine[lastIndex++] = value;
					// Repeat the pixels of the previous byte
					if (++count >= pixelCount)
					{
						j = copyIndex;
						count = 0;
					}
				}
				if (outputIndex >= pixelsEnd)
				{
					pixelsEnd += stride;
					// A new line has started, so the write position wraps back into the buffer.
					lastIndex %= scanLineSize;
				}
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// out of range: stop decoding
		}
	}

	@Override
	protected void doRunDataUp(int length)
	{
		int pixelCount = 8 / bitsPerPixel;
		int copyOffset = outputIndex % stride;
		int distanceToLineEnd = stride - copyOffset;
		int pixelsUsed = length * pixelCount;
		int pixelsTotal = copyOffset + pixelsUsed;
		// pixelCount * scan equals scanLineSize. stripesUsed counts the whole lines after the
		// first partial one, and copyLength counts the pixels in the final line. With scanLineSize
		// 16, column 10 and length 20 (40 pixels), the total is 50: 6 pixels finish the current
		// line, then come 2 whole lines and 2 more pixels.
		int stripesUsed = pixelsTotal / (pixelCount * scan) - 1;
		int copyLength = pixelsTotal % (pixelCount * scan);
		try
		{
			// Less than two lines' worth of pixels: the run either stays within the line or wraps
			// once to the start of the next line. For example, 10 pixels from column 10 are copied
			// as 6 and then 4.
			if (stripesUsed < 1)
			{
				if (distanceToLineEnd < pixelsUsed)
				{
					System.arraycopy(lastScanLine, copyOffset, output, outputIndex, distanceToLineEnd);
					outputIndex += distanceToLineEnd;
					// The wrapped part is cut off at endIndex.
					copyLength = Math.min(copyLength, endIndex - outputIndex);
					System.arraycopy(lastScanLine, 0, output, outputIndex, copyLength);
					outputIndex += copyLength;
				}
				else
				{
					System.arraycopy(lastScanLine, copyOffset, output, outputIndex, pixelsUsed);
					outputIndex += pixelsUsed;
				}
			}
			else
			{
				// Stop at the end of the output if the rest of the line does not fit
				if (outputIndex + distanceToLineEnd > endIndex)
				{
					System.arraycopy(lastScanLine, copyOffset, output, outputIndex, endIndex - outputIndex);
					outputIndex = endIndex;
				}
				else
				{
					System.arraycopy(lastScanLine, copyOffset, output, outputIndex, distanceToLineEnd);
					outputIndex += distanceToLineEnd;
					// Fill all the remaining whole lines
					for (int i = 0; i < stripesUsed; ++i)
					{
						System.arraycopy(lastScanLine, 0, output, outputIndex, stride);
						outputIndex += stride;
					}
					if ((outputIndex + copyLength) > endIndex)
					{
						System.arraycopy(lastScanLine, 0, output, outputIndex, endIndex - outputIndex);
						outputIndex = endIndex;
					}
					else
					{
						System.arraycopy(lastScanLine, 0, output, outputIndex, copyLength);
						outputIndex += copyLength;
					}
				}
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// out of range: stop decoding
		}
	}
	
	/**
	 * maxLength is passed to setup along with the other values. The scan line buffer gets one
	 * entry per pixel of scan bytes, so scan 5 at 4 bits gives 10 entries.
	 */
	void startDecoding(int stride, int maxLength, int scan, int bpp, TwTwoReadStream stream, byte[] target)
	{
		setup(stride, maxLength, bpp, stream);
		this.scan = scan;
		this.output = target;
		initializeScanLineBuffer(scan * 8 / bpp);
		
		switch (bpp)
		{
		case 1:
			this.pixelMask = 1;
			break;
		case 4:
			this.pixelMask = 15;
			break;
		}
	}
	
	/** Initialize the lastScanLine array. Reuse old buffer if one exists and is large enough. */
	public void initializeScanLineBuffer(int size)
	{
		// Only the first size entries are zeroed, and scanLineSize records that length because a
		// reused array can be longer.
		if (lastScanLine.length < size) lastScanLine = new byte[size];
		for (int i = 0; i < size; i++) lastScanLine[i] = (byte)0x00;
		this.scanLineSize = size;
	}
	
	@Override
	protected void readLengths() throws IOException
	{
		// Header byte: the low four bits hold the run length and bits 4-6 the raw length. Bit 7
		// clear selects a run to the left, set a run up. A raw length of 7 or a run length of 15
		// means the real length follows and is read by readLength.
		int header = stream.readUInt1();
		runLength = header & 0x0F;
		rawLength = (header >> 4) & 0x07;
		runLeft = (header & 0x80) == 0;
		if (rawLength == 7) rawLength = readLength();
		if (runLength == 15) runLength = readLength();
		// Run lengths are stored one less than used, so header 0x25 gives a raw length of 2 and a
		// left run of 6.
		runLength++;
	}
	
	@Override
	protected void reset()
	{
		super.reset();
		// Drops the reference to the caller's target array.
		this.output = null;
	}
	
	/** Rebuild lastScanLine from the output: the columns before the current position 
	 * come from the current line, the remaining columns from the line above. */
	protected final void updateScanlineBuffer()
	{
		// With stride 10 and outputIndex 23, columns 0-2 come from output 20-22 and columns 3-9
		// from output 13-19. On the first line only the current-line part is copied, and the
		// remaining columns keep their old contents.
		int currentColumn = outputIndex % stride;
		int lastLineIndex = outputIndex - currentColumn;
		System.arraycopy(output, lastLineIndex, lastScanLine, 0, currentColumn);
		if (lastLineIndex > 0) System.arraycopy(output, outputIndex - stride, lastScanLine, currentColumn, stride - currentColumn);
	}
	
}
