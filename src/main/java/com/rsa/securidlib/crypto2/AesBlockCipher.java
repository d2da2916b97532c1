package com.rsa.securidlib.crypto2;

import com.rsa.securidlib.crypto.aes.AesEngine;

/** <p>Encrypts and decrypts 16 byte blocks with the AES cipher.</p>
  */
public class AesBlockCipher {
  /** Table of byte indexes.
    */
  public static byte[] PERMUTATION = {
    0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18
  };

  /** <p>One of the two 16-byte key constants.</p>
    */
  public static byte[] KEY_MATERIAL_A = {
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
  };

  /** <p>One of the two 16-byte key constants.</p>
    */
  public static byte[] KEY_MATERIAL_B = {
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
  };

  /** <p>Identifies whether the operations are currently encrypting (true) or
    * decrypting (false).</p>
    */
  private boolean encrypting = true;

  /** <p>Copy of the key block given to init; cleared by reset.</p>
    */
  private byte[] workBlock = new byte[16];

  /** <p>Provides an AES engine for performing internal operations.</p>
    */
  private AesEngine engine = new AesEngine();

  /** <p>Decrypts one block.</p>
    */
  public int decryptBlock(byte[] input, int inOff, byte[] output, int outOff) {
    return engine.decryptBlock(input, inOff, output, outOff);
  }

  /** <p>Encrypts the input data in place, in a single block.</p>
    */
  public int encryptInPlace(byte[] destAndData) {
    return encryptBlock(destAndData, 0, destAndData, 0);
  }

  /** <p>Overwrites the bytes in the buffer with zeroes.</p>
    * @param buffer Buffer to clear
    */
  private void clearBytes( byte[] buffer ) {
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = 0;
    }
  }

  /** Encrypts a block of data.
  * @param input Buffer that contains the input bytes.
  * @param inOffset Offset into the buffer where the input data resides.
  * @param output buffer to contain the encrypted data.
  * @param outOffset Offset into the buffer where output should be placed.
  * @return Result of the engine.
  */
  public int encryptBlock(
    byte[] input, int inOffset, byte[] output, int outOffset
  ) {
    return engine.encryptBlock(input, inOffset, output, outOffset);
  }

  /** <p>Clears the stored copy of the key.</p>
  */
  public void reset() {
    clearBytes(workBlock);
  }

  /** <p>Initializes for encryption or decryption with the 16-byte key found at
  * keyOffset in inBuffer. The keyBits value is not used.</p>
  */
  public void init(
    byte[] inBuffer, int keyOffset, int keyBits, boolean encrypt
  ) {
    if (encrypt) {
      encrypting = true;
    }

    else {
      encrypting = false;
    }

    // Throws if fewer than 16 bytes follow keyOffset.
    System.arraycopy(
      inBuffer, keyOffset, workBlock, 0, 16
    );

    // Generate the key schedule, or do the inverse key schedule.
    engine.init(inBuffer, keyOffset, encrypt);
  }
}
