/*
 * Result of GetSSLTask: a success flag plus the text read for the SSL port.
 */
package com.pelvaro.client.hdxcast;

public class GetSSLResult {
    public static final String HTTP_CONNECTION = "0";
    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;
    /**
     * "65536" is one above MAX_PORT, so it can never be mistaken for a real port.
     */
    public static final String INVALID_PORT = "65536"; // out of max port range

    public boolean success;
    public String sslPort;

    public GetSSLResult(boolean success, String port) {
        this.success = success;
        this.sslPort = port;
    }
}
