// Stand-in for the soft-token library's token-file import SdtidFileParseException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.securidlib.sdtid.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class SdtidFileParseException extends SecurIDLibException {
    public SdtidFileParseException() {
    }
}
