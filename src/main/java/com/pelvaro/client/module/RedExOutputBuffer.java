/*
 * Write cursor over a caller's array: each copy advances offset, adds to length and subtracts from
 * maxLength, while initialOffset keeps the starting point. consumedBytes is separate bookkeeping
 * that only setConsumedBytes changes.
 */
package com.pelvaro.client.module;

import com.pelvaro.util.LogFacade;

public class RedExOutputBuffer {
   private static final String TAG = "RedExOutputBuffer";
   private byte[] buffer;
   private int initialOffset;
   private int offset;
   private int length;
   private int maxLength;
   private int consumedBytes;

   /**
    * length starts at 0, and maxLength counts down as bytes are written.
    */
   public RedExOutputBuffer(byte[] newBuffer, int newOffset, int newMaxLength) {
      this.buffer = newBuffer;
      this.initialOffset = newOffset;
      this.offset = newOffset;
      this.maxLength = newMaxLength;
      this.consumedBytes = 0;
   }

   /**
    * Nothing is checked here: System.arraycopy throws IndexOutOfBoundsException when either range
    * is out of bounds, and then no counter changes.
    */
   public int copyFromArray(byte[] source, int srcOff, int srcLen) {
      System.arraycopy(source, srcOff, this.buffer, this.offset, srcLen);
      this.length += srcLen;
      this.maxLength -= srcLen;
      this.offset += srcLen;
      return srcLen;
   }

   public byte[] getBuffer() {
      return this.buffer;
   }

   public int getConsumedBytes() {
      return this.consumedBytes;
   }

   public int getInitialOffset() {
      return this.initialOffset;
   }

   public int getLength() {
      return this.length;
   }

   public int getMaxLength() {
      return this.maxLength;
   }

   public int getOffset() {
      return this.offset;
   }

   /**
    * Reads len bytes from source[src] downward and writes them forward from offset; src 9 and len
    * 3 write source[9], source[8], source[7]. Returns len, or 0 with an error log on a null array,
    * a negative length, a start below zero or a destination past buffer.length, leaving all
    * counters unchanged.
    */
   public int reverseCopyFromArray(byte[] source, int src, int len) {
      byte noneCopied = 0;
      if (source != null && this.buffer != null) {
         if (len < 0) {
            LogFacade.logError("RedExOutputBuffer", "Negative length requested: " + len);
            return noneCopied;
         } else if (src - len + 1 < 0) {
            LogFacade.logError("RedExOutputBuffer", "Source index out of bounds: intOff=" + src + ", intLen=" + len);
            return noneCopied;
         } else if (this.offset + len > this.buffer.length) {
            LogFacade.logError("RedExOutputBuffer", "Destination buffer overflow: offset=" + this.offset + ", intLen=" + len + ", buffer.length=" + this.buffer.length);
            return noneCopied;
         } else {
            for(int i = 0; i < len; ++i) {
               this.buffer[this.offset + i] = source[src - i];
            }

            this.length += len;
            this.maxLength -= len;
            this.offset += len;
            return len;
         }
      } else {
         LogFacade.logError("RedExOutputBuffer", "Source or destination array is null");
         return noneCopied;
      }
   }

   public void setConsumedBytes(int newConsumedBytes) {
      this.consumedBytes = newConsumedBytes;
   }

   @Override
   public String toString() {
      // A null buffer reports capacity 0.
      int bufferLength = this.buffer != null ? this.buffer.length : 0;
      return super.toString() + " [buffer=" + this.buffer + " (capacity=" + bufferLength + "), length=" + this.length + ", offset=" + this.offset + ", maxLength=" + this.maxLength + "]";
   }
}
