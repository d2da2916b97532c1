// Stand-in for the soft-token library's TokenNotFoundException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.securidlib.exceptions;

public class TokenNotFoundException extends SecurIDLibException {
    public TokenNotFoundException() {
    }
}
