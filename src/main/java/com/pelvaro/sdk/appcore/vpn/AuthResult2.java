/*
 * Lists the possible outcomes of a micro VPN gateway logon, each with a fixed readable message.
 * toErrorMessage turns one outcome into an error text that starts with the constant's name.
 */
package com.pelvaro.sdk.appcore.vpn;

/**
 * The outcome of a gateway logon made for the micro VPN.
 */
public enum AuthResult2 {
    SUCCESS("Gateway logon succeeded"),
    ERROR_GENERIC("Gateway logon failed"),
    ERROR_NULL_ARGS("No gateway credentials were given"),
    ERROR_MISSING_GATEWAY_FQDN("The gateway address is missing"),
    ERROR_GATEWAY_UNREACHABLE("The gateway cannot be reached"),
    ERROR_GATEWAY_NOT_CONFIGURED("The gateway is not configured for this app"),
    ERROR_AUTHORIZATION_REQUIRED("The gateway requires authorization"),
    ERROR_RESPONSE_MISSING_SESSION_COOKIE("The gateway reply holds no session cookie");

    private final String message;

    AuthResult2(String message) {
        this.message = message;
    }

    /**
     * For example, ERROR_GATEWAY_UNREACHABLE gives "ERROR_GATEWAY_UNREACHABLE: The gateway cannot
     * be reached"; a null result throws NullPointerException.
     */
    public static String toErrorMessage(AuthResult2 result) {
        return result.name() + ": " + result.message;
    }
}
