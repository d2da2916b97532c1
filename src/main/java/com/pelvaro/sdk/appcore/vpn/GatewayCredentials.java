/*
 * Holds a gateway address with an optional auth domain and auth token, all fixed at construction.
 */
package com.pelvaro.sdk.appcore.vpn;

/**
 * @exclude
 */
public class GatewayCredentials {

    private final String gateway;
    private final String authDomain;
    private final String authToken;

    public GatewayCredentials(String gateway) {
        // The gateway-only form leaves the domain and token null.
        this(gateway, null, null);
    }

    public GatewayCredentials(String gateway, String authDomain, String authToken) {
        this.gateway = gateway;
        this.authDomain = authDomain;
        this.authToken = authToken;
    }

    /**
     * @return AuthDomain, or null.
     */
    public String getAuthDomain() {
        return authDomain;
    }

    /**
     * @return AuthToken, or null.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * @return Gateway or null.
     */
    public String getGateway() {
        return gateway;
    }

    @Override
    public String toString() {
        // A non-null token prints as {...}, so the returned string never contains the token
        // itself.
        return "gw=" + gateway + ", auth domain=" + authDomain + ", auth token=" + (authToken == null ? "null" : "{...}");
    }
}
