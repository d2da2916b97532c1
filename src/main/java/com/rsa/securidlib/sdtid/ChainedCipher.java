package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/** Implements CBC chaining over a block cipher.
 */
public final class ChainedCipher {
  /** Initialization vector for chaining. The vector is updated each time
    * that a block is encrypted.
    */
  private byte[] iv = null;
  /** Working buffer/output buffer for the operation. */
  private byte[] buffer = null;
  /** Temporary storage for the last block encrypted. */
  private byte[] lastBlock = null;
  /** Number of bytes stored from the last call to update. */
  private int pendingLength;
  /** The block cipher. */
  private BlockCipher cipher;
  /** The factory for the block cipher. */
  private CipherFactory factory;
  /** If initialized is false (which is the initial state), any calls
    * to update or doFinal throw an exception.
    */
  private boolean initialized = false;

  /** XORs each full block of input with the chaining vector, encrypts it
    * and keeps the result as the next chaining vector. Any bytes that are
    * left over (not sufficient to form a block, or exactly one final block)
    * are stored in the buffer, and pendingLength is set to the number of
    * bytes stored.
    * @param ciphertext Data to encrypt
    * @param byteOffset Number of bytes of ciphertext to process.
    */
  public void update(byte[] ciphertext, int byteOffset)
    throws EncryptFailException, InvalidParameterException
  {
    if (ciphertext == null) {
      throw new InvalidParameterException();
    }
    if (!initialized || byteOffset < 0) {
      throw new EncryptFailException();
    }
    // Bytes held back by the last call count toward this call, so a block may start in the buffer
    // and end in the new data.
    int inLength = byteOffset + pendingLength;
    int blockLen = factory.getBlockSize();
    int srcPos = 0;
    // Strictly greater, so a full final block is kept in the buffer rather than encrypted; doFinal
    // then encrypts it. With 16-byte blocks and 32 new bytes, one block is encrypted here and 16
    // bytes stay pending.
    while (inLength > blockLen) {
      // Only the first block after a partial carry imports fewer than blockLen bytes; after it
      // pendingLength is 0 and each pass takes a whole block.
      int importCnt = blockLen - pendingLength;
      copyBytes(buffer, pendingLength, ciphertext, srcPos, importCnt);
      xorInto(buffer, iv, blockLen);
      lastBlock = cipher.encrypt(buffer);
      // The encrypted block becomes both the output buffer contents and, below, the next chaining
      // vector.
      System.arraycopy(lastBlock, 0, buffer, 0, blockLen);
      srcPos       += importCnt;
      pendingLength = 0;
      inLength     -= blockLen;
      System.arraycopy(buffer, 0, iv, 0, blockLen);
    }
    if (inLength > 0) {
      // Leftovers go after the bytes still held back; once the loop has run, none are.
      copyBytes(buffer, pendingLength, ciphertext, srcPos, inLength - pendingLength);
      pendingLength = inLength;
    }
  }

  /** Copies up to "length" bytes from "src" at "srcOffset" to "dest" at
    * "destOffset". The copy will not exceed the remainder of the source
    * space, nor the destination space as offset into the destination buffer.
    * If the source holds fewer than "length" bytes, the destination range
    * is zeroed first.
    */
  private void copyBytes(
    byte[] dest, int destOffset, byte[] src, int srcOffset, int length
  ) {
    int tmpBufMax = dest.length;
    int encrLen   = src.length;
    int tmpAvail  = tmpBufMax - destOffset;
    int inAvail   = encrLen   - srcOffset;
    // The copy is bounded by both the room left in dest and the bytes left in src, so neither
    // array is indexed past its end.
    int copyCount = tmpAvail < inAvail ? tmpAvail : inAvail;
    copyCount     = copyCount < length ? copyCount : length;
    // Part or all of the padding
    if (length > inAvail) {
      tmpAvail   = length < tmpAvail ? length : tmpAvail;
      for (int i = 0; i < tmpAvail; i++) {
        dest[i + destOffset] = 0;
      }
    }
    // Place as much of the data as possible.
    for (int i = 0; i < copyCount; i++) {
      dest[i + destOffset] = src[i + srcOffset];
    }
  }

  /** Initializes the chained cipher using the given key and initialization vector.
    * @param key          Key for this operation.
    * @param initVector   initialization vector for this operation.
    */
  public void init(byte[] key, byte[] initVector)
    throws EncryptFailException, InvalidParameterException
  {
    if (key == null || initVector == null) {
      throw new InvalidParameterException();
    }
    int blockSize = factory.getBlockSize();
    // Key and vector must both be exactly one block long; the vector is copied into the
    // preallocated iv, which has that size.
    if ((key.length != blockSize || initVector.length != blockSize)) {
      throw new InvalidParameterException();
    }
    // Any bytes left from an earlier run are dropped, so init restarts the chain.
    pendingLength = 0;
    System.arraycopy(initVector, 0, iv, 0, blockSize);
    cipher = factory.createDecryptor(key);
    initialized = true;
  }

  /** Exclusive or source bytes with destination bytes. The operation
    * is: destination = destination ^ source.
    * @param destination Remainder to exclusive or with source.
    * @param source      Block of bits to exclusive or with the remainder.
    * @param length      Number of bytes to exclusive or with the destination.
    */
  private void xorInto(byte[] destination, byte[] source, int length) {
    for (int i = 0; i < length; i++) {
      destination[i] ^= source[i];
    }
  }

  /** Completes the operation started by the call to init. Any pending
    * bytes are zero padded to a full block, chained and encrypted.
    * @return Buffer with the last encrypted block.
    */
  public byte[] doFinal()
    throws EncryptFailException, InvalidParameterException
  {
    if (!initialized) {
      throw new EncryptFailException();
    }
    int blockLen = factory.getBlockSize();
    if (pendingLength > 0) {
      // Zero padding up to the block size; a pending full block gets no padding.
      for (int i = pendingLength; i < blockLen; i++) {
        buffer[i] = 0;
      }
      xorInto(buffer, iv, blockLen);
      lastBlock = cipher.encrypt(buffer);
      System.arraycopy(lastBlock, 0, buffer, 0, blockLen);
    }
    // With nothing pending the buffer still holds the last block from update, or zeros after
    // clear.
    return buffer;
  }

  /** Creates the chaining loop around ciphers built by the given factory.
    * @param factory The factory for building the block cipher.
    */
  public ChainedCipher(CipherFactory factory) throws InvalidParameterException {
    if (factory == null) {
      throw new InvalidParameterException();
    }
    // All three arrays are sized once from the factory's block size, and update, init and clear
    // rely on that size.
    int bufferSize = factory.getBlockSize();
    iv        = new byte[bufferSize];
    buffer    = new byte[bufferSize];
    lastBlock = new byte[bufferSize];
    this.factory = factory;
  }

  /** Clears the working buffers. */
  public void clear() {
    int length = factory.getBlockSize();
    for (int i = length - 1; i >= 0; i--) {
      iv[i] = 0;
      buffer[i] = 0;
      lastBlock[i] = 0;
    }
    pendingLength = 0;
  }
}
