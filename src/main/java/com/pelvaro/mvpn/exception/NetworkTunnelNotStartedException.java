/*
 * A message-only subtype of MvpnException that callers can catch apart from other failures.
 */
package com.pelvaro.mvpn.exception;

public class NetworkTunnelNotStartedException extends MvpnException {
    public NetworkTunnelNotStartedException(String message) {
        super(message);
    }
}
