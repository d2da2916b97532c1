// Stand-in for the JSAFE toolkit's JSAFE_Exception
// (the JSAFE crypto toolkit under com.rsa, not on Maven Central; the first commit holds only some of its internals).
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {
    public JSAFE_Exception(String message) {
        super(message);
    }
}
