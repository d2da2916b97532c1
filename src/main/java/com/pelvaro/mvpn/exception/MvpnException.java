/*
 * Base checked exception for micro VPN failures, carrying only a message.
 */
package com.pelvaro.mvpn.exception;

public class MvpnException extends Exception {
    public MvpnException(String message) {
        super(message);
    }
}
