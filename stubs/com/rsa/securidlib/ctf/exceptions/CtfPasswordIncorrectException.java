// Stand-in for the soft-token library's CTF import CtfPasswordIncorrectException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtfPasswordIncorrectException extends SecurIDLibException {
    public CtfPasswordIncorrectException() {
    }
}
