package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/** Constructs the block ciphers used by a chained cipher.
  */
public interface CipherFactory {
  /** Returns the size of a block of data.
    */
  int getBlockSize();
  /** Returns the key length.
    */
  int getKeyLength();
  /** Creates a block cipher from a key and an initialization vector.
    */
  BlockCipher createEncryptor(byte[] key, byte[] iv)
    throws InvalidParameterException, EncryptFailException;
  /** Creates a block cipher from a key.
    */
  BlockCipher createDecryptor(byte[] key)
    throws InvalidParameterException, EncryptFailException;
  /** Creates a block cipher.
    * @param key Cryptographic key for the cipher.
    * @param iv  Initialization vector for the cipher.
    */
  BlockCipher createCipher(byte[] key, byte[] iv)
    throws InvalidParameterException, EncryptFailException;
}
