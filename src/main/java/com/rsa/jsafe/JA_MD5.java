/*
 * Computes MD5 message digests incrementally. digestInit loads the starting chaining values and
 * zeroes the bit count. digestUpdate feeds bytes through a 64-byte buffer into MD5Transform one
 * block at a time, and digestFinal appends the padding and length before writing the 16-byte
 * result. The four state fields, the bit count and the partial-block buffer together form the
 * running context, which clone copies and clearSensitiveData wipes. The constructors leave the
 * chaining values at zero, so digestInit has to run before the first update for the output to be
 * MD5.
 */
package com.rsa.jsafe;

import java.io.Serializable;

final class JA_MD5 extends JSAFE_Object implements JA_AlgaeDigest, Cloneable, Serializable {
    private static final int S11 = 7;
    private static final int S12 = 12;
    private static final int S13 = 17;
    private static final int S14 = 22;
    private static final int S21 = 5;
    private static final int S22 = 9;
    private static final int S23 = 14;
    private static final int S24 = 20;
    private static final int S31 = 4;
    private static final int S32 = 11;
    private static final int S33 = 16;
    private static final int S34 = 23;
    private static final int S41 = 6;
    private static final int S42 = 10;
    private static final int S43 = 15;
    private static final int S44 = 21;
    private static final int MD5_OUTPUT_SIZE = 16;
    private static final int MD5_BLOCK_SIZE = 64;
    private static final int MD5_PAD_SIZE = 8;
    private static final int NOT_INITIALIZED = 1;
    private static final int MD5_INITIALIZED = 2;
    private static final int MD5_FINALIZED = 3;
    /**
     * Chaining values A to D; each block's result is added into them, and digestFinal writes them
     * out in this order.
     */
    private int state1;
    private int state2;
    private int state3;
    private int state4;
    /**
     * Scratch space for the sixteen 32-bit words of the block being transformed; it is kept as a
     * field and zeroed by clearSensitiveData.
     */
    private int[] xArray;
    /**
     * Total input length in bits, not bytes; (count / 8) mod 64 is the fill level of
     * contextBuffer, and digestFinal writes the value as the 64-bit length field.
     */
    private long count;
    /**
     * Holds a partial block between digestUpdate calls; only the first (count / 8) mod 64 bytes
     * are meaningful.
     */
    private byte[] contextBuffer;
    // DER DigestInfo header placed in front of the 16-byte digest
    private static final byte[] ENCODE_PREFIX = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16};
    /**
     * Within this class it is only set, to NOT_INITIALIZED by clearSensitiveData, and copied by
     * clone.
     */
    private int objectState;

    /**
     * Rejects any non-empty parameter array; the digest context is still unset until digestInit
     * runs.
     */
    JA_MD5(int[] params) throws JSAFE_InvalidParameterException {
        super();
        this.xArray = new int[16];
        this.contextBuffer = new byte[64];
        this.setInstantiationParameters(params);
    }

    /**
     * Used by clone, which then overwrites every context field.
     */
    JA_MD5() {
        super();
        this.xArray = new int[16];
        this.contextBuffer = new byte[64];
    }

    // Processes one 64-byte block starting at offset.
    private void MD5Transform(byte[] block, int offset) {
        // Working copies; the block's result is added into the state fields only at the end, so
        // the chaining values stay intact until the block is done.
        int a = this.state1;
        int b = this.state2;
        int c = this.state3;
        int d = this.state4;

        int word;
        // Packs four bytes per word with the first byte lowest, e.g. bytes 01 02 03 04 become
        // 0x04030201; the & 255 masks stop negative bytes from sign-extending into the upper bits.
        for(word = 0; word < 16; ++word) {
            this.xArray[word] = block[offset] & 255 | (block[offset + 1] & 255) << 8 | (block[offset + 2] & 255) << 16 | (block[offset + 3] & 255) << 24;
            offset += 4;
        }

        // round 1
        a += (b & c | ~b & d) + this.xArray[0] + -680876936;
        // Each step ends with a left rotation written as an unsigned right shift OR a left shift.
        // Round 1 rotates by 7, 12, 17 and 22, the values in S11 to S14, and mixes with (b AND c)
        // OR (NOT b AND d).
        a = (a >>> 25 | a << 7) + b;
        d += (a & b | ~a & c) + this.xArray[1] + -389564586;
        d = (d >>> 20 | d << 12) + a;
        c += (d & a | ~d & b) + this.xArray[2] + 606105819;
        c = (c >>> 15 | c << 17) + d;
        b += (c & d | ~c & a) + this.xArray[3] + -1044525330;
        b = (b >>> 10 | b << 22) + c;
        a += (b & c | ~b & d) + this.xArray[4] + -176418897;
        a = (a >>> 25 | a << 7) + b;
        d += (a & b | ~a & c) + this.xArray[5] + 1200080426;
        d = (d >>> 20 | d << 12) + a;
        c += (d & a | ~d & b) + this.xArray[6] + -1473231341;
        c = (c >>> 15 | c << 17) + d;
        b += (c & d | ~c & a) + this.xArray[7] + -45705983;
        b = (b >>> 10 | b << 22) + c;
        a += (b & c | ~b & d) + this.xArray[8] + 1770035416;
        a = (a >>> 25 | a << 7) + b;
        d += (a & b | ~a & c) + this.xArray[9] + -1958414417;
        d = (d >>> 20 | d << 12) + a;
        c += (d & a | ~d & b) + this.xArray[10] + -42063;
        c = (c >>> 15 | c << 17) + d;
        b += (c & d | ~c & a) + this.xArray[11] + -1990404162;
        b = (b >>> 10 | b << 22) + c;
        a += (b & c | ~b & d) + this.xArray[12] + 1804603682;
        a = (a >>> 25 | a << 7) + b;
        d += (a & b | ~a & c) + this.xArray[13] + -40341101;
        d = (d >>> 20 | d << 12) + a;
        c += (d & a | ~d & b) + this.xArray[14] + -1502002290;
        c = (c >>> 15 | c << 17) + d;
        b += (c & d | ~c & a) + this.xArray[15] + 1236535329;
        b = (b >>> 10 | b << 22) + c;

        // round 2
        a += (b & d | c & ~d) + this.xArray[1] + -165796510;
        // Round 2 mixes with (b AND d) OR (c AND NOT d) and takes message words in the order 1, 6,
        // 11, 0, ..., stepping by 5 mod 16. It rotates by 5, 9, 14 and 20, the values in S21 to
        // S24.
        a = (a >>> 27 | a << 5) + b;
        d += (a & c | b & ~c) + this.xArray[6] + -1069501632;
        d = (d >>> 23 | d << 9) + a;
        c += (d & b | a & ~b) + this.xArray[11] + 643717713;
        c = (c >>> 18 | c << 14) + d;
        b += (c & a | d & ~a) + this.xArray[0] + -373897302;
        b = (b >>> 12 | b << 20) + c;
        a += (b & d | c & ~d) + this.xArray[5] + -701558691;
        a = (a >>> 27 | a << 5) + b;
        d += (a & c | b & ~c) + this.xArray[10] + 38016083;
        d = (d >>> 23 | d << 9) + a;
        c += (d & b | a & ~b) + this.xArray[15] + -660478335;
        c = (c >>> 18 | c << 14) + d;
        b += (c & a | d & ~a) + this.xArray[4] + -405537848;
        b = (b >>> 12 | b << 20) + c;
        a += (b & d | c & ~d) + this.xArray[9] + 568446438;
        a = (a >>> 27 | a << 5) + b;
        d += (a & c | b & ~c) + this.xArray[14] + -1019803690;
        d = (d >>> 23 | d << 9) + a;
        c += (d & b | a & ~b) + this.xArray[3] + -187363961;
        c = (c >>> 18 | c << 14) + d;
        b += (c & a | d & ~a) + this.xArray[8] + 1163531501;
        b = (b >>> 12 | b << 20) + c;
        a += (b & d | c & ~d) + this.xArray[13] + -1444681467;
        a = (a >>> 27 | a << 5) + b;
        d += (a & c | b & ~c) + this.xArray[2] + -51403784;
        d = (d >>> 23 | d << 9) + a;
        c += (d & b | a & ~b) + this.xArray[7] + 1735328473;
        c = (c >>> 18 | c << 14) + d;
        b += (c & a | d & ~a) + this.xArray[12] + -1926607734;
        b = (b >>> 12 | b << 20) + c;

        // round 3
        a += (b ^ c ^ d) + this.xArray[5] + -378558;
        // Round 3 mixes with b XOR c XOR d and takes words stepping by 3 mod 16 from word 5. It
        // rotates by 4, 11, 16 and 23, the values in S31 to S34.
        a = (a >>> 28 | a << 4) + b;
        d += (a ^ b ^ c) + this.xArray[8] + -2022574463;
        d = (d >>> 21 | d << 11) + a;
        c += (d ^ a ^ b) + this.xArray[11] + 1839030562;
        c = (c >>> 16 | c << 16) + d;
        b += (c ^ d ^ a) + this.xArray[14] + -35309556;
        b = (b >>> 9 | b << 23) + c;
        a += (b ^ c ^ d) + this.xArray[1] + -1530992060;
        a = (a >>> 28 | a << 4) + b;
        d += (a ^ b ^ c) + this.xArray[4] + 1272893353;
        d = (d >>> 21 | d << 11) + a;
        c += (d ^ a ^ b) + this.xArray[7] + -155497632;
        c = (c >>> 16 | c << 16) + d;
        b += (c ^ d ^ a) + this.xArray[10] + -1094730640;
        b = (b >>> 9 | b << 23) + c;
        a += (b ^ c ^ d) + this.xArray[13] + 681279174;
        a = (a >>> 28 | a << 4) + b;
        d += (a ^ b ^ c) + this.xArray[0] + -358537222;
        d = (d >>> 21 | d << 11) + a;
        c += (d ^ a ^ b) + this.xArray[3] + -722521979;
        c = (c >>> 16 | c << 16) + d;
        b += (c ^ d ^ a) + this.xArray[6] + 76029189;
        b = (b >>> 9 | b << 23) + c;
        a += (b ^ c ^ d) + this.xArray[9] + -640364487;
        a = (a >>> 28 | a << 4) + b;
        d += (a ^ b ^ c) + this.xArray[12] + -421815835;
        d = (d >>> 21 | d << 11) + a;
        c += (d ^ a ^ b) + this.xArray[15] + 530742520;
        c = (c >>> 16 | c << 16) + d;
        b += (c ^ d ^ a) + this.xArray[2] + -995338651;
        b = (b >>> 9 | b << 23) + c;

        // round 4
        a += ((~d | b) ^ c) + this.xArray[0] + -198630844;
        // Round 4 mixes with c XOR (b OR NOT d) and takes words stepping by 7 mod 16 from word 0.
        // It rotates by 6, 10, 15 and 21, the values in S41 to S44.
        a = (a >>> 26 | a << 6) + b;
        d += ((~c | a) ^ b) + this.xArray[7] + 1126891415;
        d = (d >>> 22 | d << 10) + a;
        c += ((~b | d) ^ a) + this.xArray[14] + -1416354905;
        c = (c >>> 17 | c << 15) + d;
        b += ((~a | c) ^ d) + this.xArray[5] + -57434055;
        b = (b >>> 11 | b << 21) + c;
        a += ((~d | b) ^ c) + this.xArray[12] + 1700485571;
        a = (a >>> 26 | a << 6) + b;
        d += ((~c | a) ^ b) + this.xArray[3] + -1894986606;
        d = (d >>> 22 | d << 10) + a;
        c += ((~b | d) ^ a) + this.xArray[10] + -1051523;
        c = (c >>> 17 | c << 15) + d;
        b += ((~a | c) ^ d) + this.xArray[1] + -2054922799;
        b = (b >>> 11 | b << 21) + c;
        a += ((~d | b) ^ c) + this.xArray[8] + 1873313359;
        a = (a >>> 26 | a << 6) + b;
        d += ((~c | a) ^ b) + this.xArray[15] + -30611744;
        d = (d >>> 22 | d << 10) + a;
        c += ((~b | d) ^ a) + this.xArray[6] + -1560198380;
        c = (c >>> 17 | c << 15) + d;
        b += ((~a | c) ^ d) + this.xArray[13] + 1309151649;
        b = (b >>> 11 | b << 21) + c;
        a += ((~d | b) ^ c) + this.xArray[4] + -145523070;
        a = (a >>> 26 | a << 6) + b;
        d += ((~c | a) ^ b) + this.xArray[11] + -1120210379;
        d = (d >>> 22 | d << 10) + a;
        c += ((~b | d) ^ a) + this.xArray[2] + 718787259;
        c = (c >>> 17 | c << 15) + d;
        // The last step's rotate-and-add for b is not written back to b; it is folded into the
        // state2 update below.
        b += ((~a | c) ^ d) + this.xArray[9] + -343485551;
        // Adding the working values into the chaining values, wrapping mod 2^32 through int
        // overflow, finishes the block.
        this.state1 += a;
        this.state2 += (b >>> 11 | b << 21) + c;
        this.state3 += c;
        this.state4 += d;
    }

    /**
     * Zeroes the buffered input, the chaining values and the word scratch, then marks the object
     * uninitialized; digestInit is needed before hashing again.
     */
    public void clearSensitiveData() {
        int i;
        for(i = 0; i < this.contextBuffer.length; ++i) {
            this.contextBuffer[i] = 0;
        }

        this.state2 = 0;
        this.state1 = 0;
        this.state3 = 0;
        this.state4 = 0;

        for(i = 0; i < this.xArray.length; ++i) {
            this.xArray[i] = 0;
        }

        this.objectState = NOT_INITIALIZED;
    }

    /**
     * Produces an independent copy mid-hash. The arrays are cloned rather than shared, so updating
     * the copy cannot disturb this context.
     */
    public Object clone() throws CloneNotSupportedException {
        JA_MD5 copy = new JA_MD5();
        copy.state1 = this.state1;
        copy.state2 = this.state2;
        copy.state3 = this.state3;
        copy.state4 = this.state4;
        if (this.xArray != null) {
            copy.xArray = (int[])this.xArray.clone();
        }

        copy.count = this.count;
        if (this.contextBuffer != null) {
            copy.contextBuffer = (byte[])this.contextBuffer.clone();
        }

        copy.objectState = this.objectState;
        return copy;
    }

    public int derEncode(byte[] digest, int digestOffset, byte[] output, int outputOffset) {
        // 18 prefix bytes plus the 16-byte digest give 34. The output needs that much room from
        // outputOffset, and the digest needs 16 bytes from digestOffset.
        int encodedSize = ENCODE_PREFIX.length + 16;

        int index;
        // outputOffset advances in the loop header and index in the body. After the loop index is
        // 18, so the next loop copies exactly 16 digest bytes.
        for(index = 0; index < ENCODE_PREFIX.length; ++outputOffset) {
            output[outputOffset] = ENCODE_PREFIX[index];
            ++index;
        }

        while(index < encodedSize) {
            output[outputOffset] = digest[digestOffset];
            ++index;
            ++outputOffset;
            ++digestOffset;
        }

        return encodedSize;
    }

    /**
     * Writes the 16-byte digest at offset and returns 16. The padding has changed the state, so
     * digestInit must run again before reuse.
     */
    public int digestFinal(byte[] output, int offset) {
        byte[] lengthBytes = new byte[8];
        // Bytes already in the buffer: count is in bits, so it is shifted by 3, then taken mod 64.
        int bufferIndex = (int)(this.count >> 3 & 63L);
        int padLength;
        // Padding brings the length to 56 mod 64 so the 8 length bytes end a block. With 3 bytes
        // buffered, 53 padding bytes plus 8 give exactly 64; with 60 buffered, 60 plus 8 give 128,
        // two blocks. An empty buffer still gets 56 bytes.
        if (bufferIndex < 56) {
            padLength = 56 - bufferIndex;
        } else {
            padLength = 120 - bufferIndex;
        }

        byte[] padding = new byte[padLength];
        // The pad starts with a single 1 bit (0x80); the rest of the new array is already zero.
        padding[0] = -128;
        // The bit length is captured before the padding goes through digestUpdate, which also
        // raises count. It is stored least significant byte first.
        lengthBytes[0] = (byte)((int)(this.count & 255L));
        lengthBytes[1] = (byte)((int)(this.count >> 8 & 255L));
        lengthBytes[2] = (byte)((int)(this.count >> 16 & 255L));
        lengthBytes[3] = (byte)((int)(this.count >> 24 & 255L));
        lengthBytes[4] = (byte)((int)(this.count >> 32 & 255L));
        lengthBytes[5] = (byte)((int)(this.count >> 40 & 255L));
        lengthBytes[6] = (byte)((int)(this.count >> 48 & 255L));
        lengthBytes[7] = (byte)((int)(this.count >> 56 & 255L));
        // Padding plus length fill the last block exactly, so every byte is run through
        // MD5Transform and nothing is left in contextBuffer before the state is read.
        this.digestUpdate(padding, 0, padding.length);
        this.digestUpdate(lengthBytes, 0, lengthBytes.length);
        int state = this.state1;
        // Each chaining value is written least significant byte first, in order A to D.
        output[offset] = (byte)(state & 255);
        output[offset + 1] = (byte)(state >> 8 & 255);
        output[offset + 2] = (byte)(state >> 16 & 255);
        output[offset + 3] = (byte)(state >> 24 & 255);
        state = this.state2;
        output[offset + 4] = (byte)(state & 255);
        output[offset + 5] = (byte)(state >> 8 & 255);
        output[offset + 6] = (byte)(state >> 16 & 255);
        output[offset + 7] = (byte)(state >> 24 & 255);
        state = this.state3;
        output[offset + 8] = (byte)(state & 255);
        output[offset + 9] = (byte)(state >> 8 & 255);
        output[offset + 10] = (byte)(state >> 16 & 255);
        output[offset + 11] = (byte)(state >> 24 & 255);
        state = this.state4;
        output[offset + 12] = (byte)(state & 255);
        output[offset + 13] = (byte)(state >> 8 & 255);
        output[offset + 14] = (byte)(state >> 16 & 255);
        output[offset + 15] = (byte)(state >> 24 & 255);
        return 16;
    }

    /**
     * Starts a fresh digest with a zero bit count and the standard MD5 initial values. The buffer
     * need not be cleared because count marks it empty.
     */
    public void digestInit() {
        this.count = 0L;
        this.state1 = 1732584193;
        this.state2 = -271733879;
        this.state3 = -1732584194;
        this.state4 = 271733878;
    }

    public void digestUpdate(byte[] input, int offset, int length) {
        // Zero or negative lengths are ignored and leave count unchanged.
        if (length <= 0) {
            return;
        }

        // bytes already buffered from a partial block
        int bufferIndex = (int)this.count >> 3 & 63;
        int partLength = 64 - bufferIndex;
        // count is raised before any copying and is kept in bits, so 100 bytes add 800.
        this.count += (long)length << 3;
        // Example: with 10 bytes buffered and 100 new, 54 complete the buffer, which is
        // transformed. The 46 left are fewer than 64, so they are copied to the buffer start.
        if (length >= partLength) {
            if (bufferIndex != 0) {
                System.arraycopy(input, offset, this.contextBuffer, bufferIndex, partLength);
                offset += partLength;
                bufferIndex = 0;
                this.MD5Transform(this.contextBuffer, 0);
                length -= partLength;
            }

            // Whole blocks are hashed straight from the caller's array without copying.
            while(length >= 64) {
                this.MD5Transform(input, offset);
                length -= 64;
                offset += 64;
            }
        }

        // What remains, under 64 bytes and possibly none, goes into the buffer at bufferIndex.
        // When the input did not fill the buffer, it is simply appended there.
        System.arraycopy(input, offset, this.contextBuffer, bufferIndex, length);
    }

    /**
     * Wipes the context when the object is collected.
     */
    protected void finalize() {
        this.clearSensitiveData();
    }

    public String getAlgorithm() {
        return "MD5";
    }

    public int getBlockSize() {
        return 64;
    }

    /**
     * Returns null if JA_AlgID throws JSAFE_Exception, so callers must handle a null result.
     */
    public byte[] getDERAlgorithmID() {
        byte[] algorithmId = null;

        try {
            algorithmId = JA_AlgID.derEncodeAlgID("MD5", 35, 37, (byte[])null, 0, 0);
        } catch (JSAFE_Exception e) {
        }

        return algorithmId;
    }

    public int getDigestSize() {
        return 16;
    }

    /**
     * The 18-byte prefix plus the 16-byte digest, the same size derEncode writes and returns.
     */
    public int getEncodedDigestSize() {
        return ENCODE_PREFIX.length + 16;
    }

    public int[] getInstantiationParameters() {
        return new int[0];
    }

    /**
     * Size of the bit-length field that digestFinal appends.
     */
    public int getPadSize() {
        return 8;
    }

    public void setAlgorithmBER(byte[] ber, int offset) {
    }

    /**
     * Accepts null or an empty array only; any element causes the exception.
     */
    public void setInstantiationParameters(int[] params) throws JSAFE_InvalidParameterException {
        if (params != null && params.length != 0) {
            throw new JSAFE_InvalidParameterException("Wrong Number of parameters: expected none.");
        }
    }
}
