/*
 * Holds a success flag and an SSL port kept as a string, with the valid port range given as
 * constants.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks.result;

public class GetSSLResult {
    public boolean success;
    public String sslPort;

    public static final String HTTP_CONNECTION = "0";

    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;

    /**
     * One above MAX_PORT, so it lies outside the range MIN_PORT to MAX_PORT.
     */
    public static final String INVALID_PORT = "65536";

    public GetSSLResult(boolean success, String port) {
        this.success = success;
        this.sslPort = port;
    }
}
