package com.pelvaro.mvpn.mitm2;

/**
 * The gateway reported an SSL (client certificate) error; the request is retried directly.
 */
public class ClientCertException extends RuntimeException {
}
