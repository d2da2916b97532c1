// Stand-in for the soft-token library's InvalidDeviceBindingException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.securidlib.exceptions;

public class InvalidDeviceBindingException extends SecurIDLibException {
    public InvalidDeviceBindingException() {
    }
}
