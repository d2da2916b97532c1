// Stand-in for the soft-token library's SecurIDLibException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.securidlib.exceptions;

public class SecurIDLibException extends Exception {
    public SecurIDLibException() {
    }

    public SecurIDLibException(String message) {
        super(message);
    }
}
