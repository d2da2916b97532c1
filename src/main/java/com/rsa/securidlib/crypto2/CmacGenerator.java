package com.rsa.securidlib.crypto2;

/** <p>Generates a 16-byte checksum that uses the AES cipher as a
  * primitive.</p>
  */
public class CmacGenerator {
  /** Instance of the AES encryption implementation. The instance is
    * re-created for each block.
    */
  private AesBlockCipher cipher = new AesBlockCipher();

  /** <p>Processes the input 16 bytes at a time: each block is used as
    * an AES key to encrypt the running state, which starts as all 0xff
    * bytes, and the result is XORed into the state.</p>
    *
    * @param input Input bytes, a multiple of 16 bytes long.
    * @return The result, which is one block in length.
    */
  private byte[] cbcMac(byte[] input) {
    byte[] curBlock = new byte[16];
    byte[] outBlock = new byte[16];
    for (int i = 0; i < 16; i++) {
      curBlock[i] = (byte) 0xff;
    }
    // The input length must be a multiple of 16, because each step reads a 16-byte key at offset
    // i.
    for (int i = 0; i < input.length; i+=16) {
      // A new cipher is built for every block because each block is a new key.
      cipher = new AesBlockCipher();
      cipher.init(input, i, 128, true);
      cipher.encryptBlock(
        curBlock, 0, outBlock, 0
      );
      for (int j = 0; j < 16; j++) {
        curBlock[j] ^= outBlock[j];
      }
    }
    return curBlock;
  }

  /** <p>Computes the checksum of the input. The input is zero padded,
    * its length in bits is stored in the last block, the padded data
    * is compressed, and the result is appended and compressed again.</p>
    *
    * @param input Input bytes.
    * @return The 16-byte checksum.
    */
  public byte[] computeCmac(byte[] input) {
    int value;
    byte[] result;
    value = input.length * 8;
    int initLength = 16;
    result = new byte[ initLength ];
    byte[] lengthBytes = result;
    for (int i = 0; i < initLength; i++) {
      result[i] = 0;
    }
    int rightPos = initLength - 1;
    // The bit length is written big-endian into the last bytes; 20 input bytes give 160, so the
    // final byte is 0xA0.
    while (value > 0) {
      lengthBytes[rightPos--] = (byte)(value & 0xff);
      value >>= 8;
    }

    // Determine the padded size; the input is placed at the
    // beginning of the padded data.

    int inputLength      = input.length;
    rightPos             = inputLength % initLength;
    int blockLenMask     = (inputLength - rightPos) / initLength;
    int inLengthRounded  = inputLength - rightPos;
    // The padded size always holds at least one block after the input for the length. For 20
    // bytes: one full block, odd, so 16 + 48 = 64.
    if (rightPos > 0) {
      // Partial last block: the padded size is an even number of blocks.
      if (blockLenMask % 2 == 1) {
        inLengthRounded = inLengthRounded + initLength * 3;
      }

      else {
        inLengthRounded =  inLengthRounded + initLength * 2;
      }
    }

    else {
      // The quantity is an exact multiple of blockLen bytes.
      if (blockLenMask % 2 == 1) {
        // An exact multiple with an odd block count adds one block: 16 bytes become 32.
        inLengthRounded = inLengthRounded + initLength;
      }

      else {
        // An even block count adds two blocks, so an empty input becomes 32 bytes.
        inLengthRounded = inLengthRounded + 2 * initLength;
      }
    }

    byte[] mask = new byte[inLengthRounded];

    // Append the length of the input as the last block.
    System.arraycopy(input, 0, mask, 0, inputLength);
    // The length block occupies the last 16 bytes and may overwrite nothing, since padding ensures
    // room after the input.
    System.arraycopy(lengthBytes, 0, mask, mask.length-lengthBytes.length, lengthBytes.length);

    lengthBytes = cbcMac( mask );

    // The second pass covers the padded data plus the first 16-byte result.
    byte[] finalResult = new byte[mask.length + 16];
    System.arraycopy(mask, 0, finalResult, 0, mask.length);
    System.arraycopy(lengthBytes, 0, finalResult, mask.length, 16);

    // Compress the padded data followed by the first result.
    lengthBytes = cbcMac( finalResult );
    return lengthBytes;
  }
}
