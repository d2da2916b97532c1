package com.rsa.securidlib.util;

public class BitArray
{
	private int size;

	private boolean bits[];
	private boolean flag = false;
	public BitArray()
	{
		// The no-argument form holds 128 bits, all false.
		size = 128;
		bits = new boolean[size];
		this.clear();
	}


	/*
	 * Creates a BitArray from an array of bytes
	 *
	 * @param ba: the byte array whose elements are to be converted to bits
	 * @param len: the number of bits from ba to look at (counting from MSB end)
	 */
	public static BitArray fromBytes(byte[] ba, int len) {
		// Bits are taken most-significant first from each byte, and ba must hold at least
		// ceil(len/8) bytes.
		BitArray result = new BitArray(len);

		int tmp = ba[0];
		// Java bytes are signed, so adding 0x100 gives 0-255 for the threshold test.
		if (tmp < 0) { // treat the byte as unsigned
			tmp += 0x100;
		}
		int i = 0x80;
		int ix = 0;
		for(int k = 0; k < len; k++) {
			if(tmp >= i) {
				result.set(k);
				tmp -= i;
			}
			i = i/2;
			if (i == 0) { // move on to next byte
				ix++;
				tmp = ba[ix];
				if(tmp < 0)
					tmp += 0x100;
				i = 0x80;
			}
		}
		return result;
	}

	public BitArray(int s) {
		size = s;
		bits = new boolean[size];
		this.clear();
	}

	// clear: initializes all the bits to "false"
	public void clear() {
		for(int i=0; i < size; i++)
			bits[i] = false;
	}

	// set: turns on (raises) the bit at position "position" as input parameter
	public void set(int position) {
		bits[position] = true;
	}

	public byte[] toBytes (int start, int len) {
		int intcount = len / 8;
		if(len % 8 > 0)
			intcount++;
		byte[] result = new byte[intcount];
		int mask = 0x80;
		int byteIx = 0;
		// Reading stops at the end of the bit list. Bytes past that stay zero, and a partial last
		// byte is zero-padded on the right.
		for(int i = 0; i < len && start < size; i++) { // stop at the end of the bit list
			if(mask == 0) {
				mask = 0x80;
				byteIx++;
			}
			if(bits[start++]) {
				// Adding 0x80 to a zero byte gives bit pattern 0x80. Each mask is added at most
				// once per byte, so no carry occurs.
				result[byteIx] += mask;
			}
			mask /= 2;
		}
		return result;
	}

	// get: returns the value of the bit at position "position"
	public boolean get(int position) {                   
		return bits[position];
	}


	/*
	 * Return the bit list as a character string of 1's and 0's.
	 * Padding spaces to div up sets of 4 bits.
	 */
	public String toString() {
		String result = size + ": ";
		for( int i = 0; i < size; i++) {
			if ( i % 4 == 0 )
				result += " "; // pad with space every 4 bits
			result += ( this.get( i ) ? "1" : "0" );
		}
		return result;
	}
}//BitArray
