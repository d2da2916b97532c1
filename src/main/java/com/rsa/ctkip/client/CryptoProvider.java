/*
 * Interface for a crypto backend that reports whether it is ready, loads a master key from bytes,
 * and transforms byte data with two big-number values; the declared exceptions signal setup,
 * encryption or parameter failures.
 */
package com.rsa.ctkip.client;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public interface CryptoProvider {
  boolean isInitialized();

  void loadKey(byte[] masterKeyData) throws CryptoInitializationException,
      EncryptFailException;

  byte[] transformData(byte[] data, BigNumber crypto, BigNumber store)
      throws InvalidParameterException, CryptoInitializationException;
}
