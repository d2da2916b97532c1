/*
 * Reads little-endian values from a window of a byte array set by reset, with every read moving
 * one shared cursor. seek and getPos work relative to the window's base. getCurrentOffset and
 * getInputStart give the absolute cursor and getInputEnd the absolute window end, which
 * decompressJpeg uses to decode in place.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

public class CacheStream extends TwTwoReadStream
{
    private byte[] inputData;
    /**
     * Absolute index in inputData of the next byte to read.
     */
    private int inputOffset;
    /**
     * Absolute index where the window starts; seek and getPos are relative to it.
     */
    private int baseOffset;
    /**
     * Scratch buffer for UTF-16 strings; it grows when needed and is reused.
     */
    private char[] unicodeBuffer;
    /**
     * Absolute index just past the window's last byte.
     */
    private int objectEnd;
    
    public CacheStream() {
        this.unicodeBuffer = new char[0];
    }
    
    /**
     * Decodes len bytes as UTF-16 little-endian. An odd trailing byte is consumed but dropped, so
     * len 5 yields 2 chars and advances the cursor by 5.
     */
    private String readUnicode(final int len) throws IOException {
        final int charLen = len >> 1;
        int remCount = len;
        if (charLen > this.unicodeBuffer.length) {
            this.unicodeBuffer = new char[charLen];
        }
        int charLen2;
        for (charLen2 = 0; remCount > 1; remCount -= 2, ++charLen2) {
            this.unicodeBuffer[charLen2] = (char)((this.inputData[this.inputOffset] & 0xFF) | (this.inputData[this.inputOffset + 1] & 0xFF) << 8);
            this.inputOffset += 2;
        }
        if (remCount == 1) {
            ++this.inputOffset;
        }
        final String result = new String(this.unicodeBuffer, 0, charLen2);
        return result;
    }
    
    @Override
    public byte readByte() throws IOException {
        return this.inputData[this.inputOffset++];
    }
    
    @Override
    public int readInt2() throws IOException {
        // The high byte is not masked, so the result is sign-extended. Bytes 0x34, 0xFF give -204.
        return (this.inputData[this.inputOffset++] & 0xFF) | this.inputData[this.inputOffset++] << 8;
    }
    
    @Override
    public int readInt3() throws IOException {
        // Sign comes from the third byte, which is left unmasked.
        return (this.inputData[this.inputOffset++] & 0xFF) | (this.inputData[this.inputOffset++] & 0xFF) << 8 | this.inputData[this.inputOffset++] << 16;
    }
    
    @Override
    public int readInt4() throws IOException {
        return (this.inputData[this.inputOffset++] & 0xFF) | (this.inputData[this.inputOffset++] & 0xFF) << 8 | (this.inputData[this.inputOffset++] & 0xFF) << 16 | (this.inputData[this.inputOffset++] & 0xFF) << 24;
    }
    
    /**
     * Points the stream at len bytes of data starting at offset; both the base and the cursor
     * start at offset.
     */
    public void reset(final byte[] data, final int offset, final int len) {
        this.baseOffset = (this.inputOffset = offset);
        this.inputData = data;
        this.objectEnd = this.inputOffset + len;
        this.clearLastCoordinate();
    }
    
    /**
     * Relative to the base: with base 100, seek(8) puts the cursor at absolute index 108.
     */
    public void seek(final int offset) {
        this.inputOffset = this.baseOffset + offset;
    }
    
    public byte[] getData() {
        return this.inputData;
    }
    
    public int getPos() {
        return this.inputOffset - this.baseOffset;
    }
    
    @Override
    public String readString(final int charCount, final int byteCount) throws IOException {
        // Checks the whole byteCount against the window end before either decoding path reads
        // anything.
        if (this.inputOffset + byteCount > this.objectEnd) {
            throw new IOException("readBytes - bad read");
        }
        // A charCount of 1 selects UTF-16 decoding. Otherwise the bytes are decoded with the
        // platform's default charset.
        if (charCount == 1) {
            return this.readUnicode(byteCount);
        }
        final String s = new String(this.inputData, this.inputOffset, byteCount);
        this.inputOffset += byteCount;
        return s;
    }
    
    @Override
    public void readBytes(final byte[] buf, final int pos, final int len) throws IOException {
        System.arraycopy(this.inputData, this.inputOffset, buf, pos, len);
        this.inputOffset += len;
    }
    
    @Override
    public int readUInt1() throws IOException {
        return this.inputData[this.inputOffset++] & 0xFF;
    }
    
    @Override
    public int readUInt2() throws IOException {
        return (this.inputData[this.inputOffset++] & 0xFF) | (this.inputData[this.inputOffset++] & 0xFF) << 8;
    }
    
    @Override
    public int readUInt3() throws IOException {
        return (this.inputData[this.inputOffset++] & 0xFF) | (this.inputData[this.inputOffset++] & 0xFF) << 8 | (this.inputData[this.inputOffset++] & 0xFF) << 16;
    }
    
    @Override
    public void skipBytes(final int count) {
        this.inputOffset += count;
    }
    
    /**
     * Bytes left between the cursor and the window end.
     */
    @Override
    public int available() {
        return this.objectEnd - this.inputOffset;
    }
    
    public int getCurrentOffset() {
        return this.inputOffset;
    }
    
    public byte[] getInputData() {
        return this.inputData;
    }
    
    int getInputEnd() {
        return this.objectEnd;
    }
    
    /**
     * This is the current cursor, not the base, so a JPEG decoded in place starts at the current
     * read position.
     */
    int getInputStart() {
        return this.inputOffset;
    }
}
