// Stand-in for the soft-token library's CT-KIP provisioning CTKIPException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CTKIPException extends SecurIDLibException {
    public CTKIPException() {
    }
}
