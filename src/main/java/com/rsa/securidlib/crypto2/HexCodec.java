package com.rsa.securidlib.crypto2;

/** <p>Supports conversion between a hexadecimal string and a package
  * of data bytes. Also supports setting and geting hex digits in the
  * stream.</p>
  *
  */
public class HexCodec {
  /** Array for converting the low four bits of a nibble
    * into a readable hexadecimal character.
    */
  private static final char[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  /** Converts a hexadecimal digit from a readable char to the value of the
    * digit. Any other character gives 0.
    */
  private static final int hexDigitValue(char readableDigit) {
    if ('0' <= readableDigit && readableDigit <= '9') {
      return readableDigit - '0';
    }

    if ('a' <= readableDigit && readableDigit <= 'f') {
      return readableDigit - 'a' + 10;
    }

    if ('A' <= readableDigit && readableDigit <= 'F') {
      return readableDigit - 'A' + 10;
    }

    // Invalid characters silently become 0 rather than raising an error.
    return 0;
  }

  /** Retrieves the indicated 4-bit nibble from the stream, where
    * the stream is in big-endian order.
    * @param buffer Buffer containing the stream data.
    * @param digit  Index into the stream.
    * @return Value of the desired nibble.
    */
  public static final int getNibble(byte[] buffer, int digit) {
    int offset = digit / 2;
    // Even digits take the high nibble, odd ones the low; the mask clears the sign bits that the
    // shift of a negative byte brings in.
    return (((digit & 1) == 1 ? buffer[offset] : buffer[offset] >>> 4) & 0xf);
  }

  /** <p>Converts an identified number of nibbles to a readable
    * format. The nibble order is determined by the getNibble method.</p>
    *
    * <p>This method does not produce any separator
    * characters in the output data.</p>
    *
    * @param stream Contains the data values.
    * @param startingNibble Nibble that begins the conversion.
    * @param numNibbles Quantity of nibbles to write.
    * @return A String encoded as a hexadecimal String.
    */
  public static final String toHex(byte[] stream, int startingNibble, int numNibbles) {
    StringBuffer buffer = new StringBuffer();
    for (int offset = 0; offset < numNibbles; offset++) {
      int idx = getNibble(stream, startingNibble + offset);
      buffer.append(HEX_DIGITS[idx]);
    }
    return ( buffer.toString() );
  }

  /** Sets numBytes bytes of the stream, starting at offset, to the low
    * eight bits of length.
    */
  public static final void fill(byte[] stream, int offset, int length, int numBytes) {
    for (int i = offset; i < offset + numBytes; i++) {
      // Every byte gets the same value; for example length 0x1A3 writes 0xA3.
      stream[i] = (byte)(length & 0xff);
    }
  }

  /** <p>Converts a readable hexadecimal String to an identified number of bytes.
    * If the String is too short and leftStrict is 0, the digits are placed
    * from the left and the remaining digits are zero; otherwise they are
    * placed from the right and the leading digits are zero. If the String
    * is too long, its last digits are used.</p>
    * <p>
    * Characters that are not hexadecimal digits are read as 0.</p>
    *
    * @param converted String representation of a hexadecimal formatted value.
    * @param numBytes Number of bytes in the result.
    * @param leftStrict Flag that specifies justification direction of the input
    *    String.
    * @result byte array containing the final data.
    */
  public static final byte[] fromHex(String converted, int numBytes, int leftStrict) {
    int rightNybble = converted.length();
    int nsize       = numBytes * 2;
    int hexOffset, leftNybble;
    // A string shorter than numBytes*2 digits leaves some nibbles at zero, on the right or on the
    // left.
    if (rightNybble < nsize) {
      // Short nybble stream
      if (leftStrict == 0) {
        leftNybble  = 0;
        hexOffset   = 0;
        rightNybble--;
      } else {
        // Right justification: for numBytes 2 and "AB", leftNybble is 2, giving bytes 0x00 0xAB.
        leftNybble  = nsize-rightNybble;
        rightNybble = nsize-1;
        hexOffset   = 0;
      }
    }

    else {
      // Long nybble stream
      hexOffset   = rightNybble - nsize;
      rightNybble = nsize;
      leftNybble  = 0;
    }
    byte[] data = new byte[numBytes];
    for (int i = 0; i < nsize; i++) {
      int idx = 0;
      // Nibbles outside the range stay 0 because the new array starts zeroed.
      if (i >= leftNybble && i <= rightNybble) {
        char ch = converted.charAt(i-leftNybble+hexOffset);
        idx = hexDigitValue(ch);
      }
      setNibble(data, i, idx);
    }
    return ( data );
  }

  /** Sets a single nibble in a sequence of bytes. Even indexes address
    * the high nibble of a byte, odd indexes the low nibble.
    * @param digits Buffer that contains the nibble and stores results.
    * @param digit Index of an individual nibble.
    * @param nybble Value to place in the nibble.
    */
  public static final void setNibble(byte[] digits, int digit, int nybble) {
    int offset = digit / 2;
    int currentValue = digits[offset];
    // The other nibble of the byte is preserved and only the addressed one is replaced.
    int testValue = ((digit & 1) == 1 ? (currentValue & 0xf0) | (nybble & 0xf) : (currentValue & 0xf) | ((nybble & 0xf) << 4)) & 0xff;
    digits[offset] = (byte)testValue;
  }
}
