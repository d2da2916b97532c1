// Stand-in for the soft-token library's CryptoException (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it). Thrown by AndroidBlockCipher.setKey.
package com.rsa.crypto.exceptions;

public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
