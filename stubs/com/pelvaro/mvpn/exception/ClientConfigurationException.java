// Stand-in for the MicroVPN SDK's ClientConfigurationException (com.pelvaro.mvpn.exception, the part of the package that
// the first commit lacks): a connection through the tunnel's proxy could not be set up.
package com.pelvaro.mvpn.exception;

public class ClientConfigurationException extends MvpnException {
    public ClientConfigurationException(String message) {
        super(message);
    }

    public ClientConfigurationException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
