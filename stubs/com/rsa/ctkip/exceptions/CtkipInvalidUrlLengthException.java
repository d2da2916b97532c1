// Stand-in for the soft-token library's CT-KIP provisioning CtkipInvalidUrlLengthException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.ctkip.exceptions;

public class CtkipInvalidUrlLengthException extends CTKIPException {
    public CtkipInvalidUrlLengthException() {
    }
}
