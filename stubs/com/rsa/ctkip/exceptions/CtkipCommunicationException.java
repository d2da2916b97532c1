// Stand-in for the soft-token library's CT-KIP provisioning CtkipCommunicationException
// (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it).
package com.rsa.ctkip.exceptions;

public class CtkipCommunicationException extends CTKIPException {
    public CtkipCommunicationException() {
    }
}
