/*
 * Defines the fixed set of tunnel request outcomes, each tied to an integer code, and maps a code
 * back to its constant.
 */
package com.pelvaro.mvpn.api;

/**
 * The outcome of a tunnel request, sent to the caller's Messenger as Message.what.
 */
public enum ResponseStatusCode {
    START_TUNNEL_SUCCESS(0),
    START_TUNNEL_FAILED(1),
    TUNNEL_ALREADY_RUNNING(2),
    SESSION_EXPIRED(3),
    FOUND_LEGACY_MODE(4),
    FOUND_NON_WEBSSO_MODE(5),
    FOUND_NON_MANAGED_APP(6),
    NO_NETWORK_CONNECTION(7),
    APP_LOCKED(8);

    private final int value;

    ResponseStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant for a matching code; an unknown id such as 9 returns null instead of
     * throwing, so callers must check the result.
     */
    public static ResponseStatusCode fromId(int id) {
        for (ResponseStatusCode code : values()) {
            if (code.value == id) {
                return code;
            }
        }
        return null;
    }
}
