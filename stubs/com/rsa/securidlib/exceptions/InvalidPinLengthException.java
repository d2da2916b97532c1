// Stand-in for the soft-token library's InvalidPinLengthException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.securidlib.exceptions;

public class InvalidPinLengthException extends SecurIDLibException {
    public InvalidPinLengthException() {
    }
}
