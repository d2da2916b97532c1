// Stand-in for the JSAFE toolkit's JSAFE_InvalidParameterException
// (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals).
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends JSAFE_Exception {
    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
