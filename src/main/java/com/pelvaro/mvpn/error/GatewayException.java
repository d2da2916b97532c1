/*
 * An IOException subtype, through TunnelIOException, that carries only a message.
 */
package com.pelvaro.mvpn.error;

public class GatewayException extends TunnelIOException {
    public GatewayException(String message) {
        super(message);
    }
}
