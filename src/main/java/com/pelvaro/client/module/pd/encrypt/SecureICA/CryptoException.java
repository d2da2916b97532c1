/*
 * Checked exception for crypto failures that may wrap a cause; when it does, the message appends
 * the cause and the stack trace printed is the cause's.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import java.io.PrintStream;

class CryptoException extends Exception {

    private final Throwable reason;

    public CryptoException(String message) {
        super(message);
        reason = null;
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream p_Stream) {
        if (reason != null) {
            reason.printStackTrace(p_Stream);
        } else {
            super.printStackTrace(p_Stream);
        }
    }

    public CryptoException(String msg, Throwable t) {
        super(message(msg, t));
        reason = t;
    }

    private static String message(String msg, Throwable t) {
        // For example, "x" with IOException("y") gives "x: java.io.IOException: y".
        return (t == null ? msg : msg + ": " + t);
    }
}
