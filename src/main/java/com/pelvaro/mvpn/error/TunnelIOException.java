/*
 * An IOException subtype that carries only a message; GatewayException extends it.
 */
package com.pelvaro.mvpn.error;

import java.io.IOException;

public class TunnelIOException extends IOException {
    public TunnelIOException(String message) {
        super(message);
    }
}
