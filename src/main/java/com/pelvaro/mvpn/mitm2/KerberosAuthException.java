package com.pelvaro.mvpn.mitm2;

/**
 * Kerberos authentication failed on a direct connection; the request is resent through the gateway.
 */
public class KerberosAuthException extends RuntimeException {
}
