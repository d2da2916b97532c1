// Stand-in for the soft-token library's CryptoInitializationException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.securidlib.exceptions;

public class CryptoInitializationException extends SecurIDLibException {
    public CryptoInitializationException() {
    }
}
