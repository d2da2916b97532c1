/*
 * A checked exception built from either a message or a wrapped cause.
 */
package com.pelvaro.mvpn.error;

public class TunnelException extends Exception {
    public TunnelException(String message) {
        super(message);
    }

    public TunnelException(Throwable throwable) {
        super(throwable);
    }
}
