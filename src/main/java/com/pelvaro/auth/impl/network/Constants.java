/*
 * Millisecond timeouts for beacon lookups and for the HTTP client that probes beacons.
 */
package com.pelvaro.auth.impl.network;

public class Constants {
    public final static int BeaconLookupTimeoutShort = 5 * 1000;
    public final static int BeaconLookupTimeoutLong = 10 * 1000;

public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 10 * 1000;
public static final int DEFAULT_HTTP_SOCKETREAD_TIMEOUT = 60 * 1000;

}
