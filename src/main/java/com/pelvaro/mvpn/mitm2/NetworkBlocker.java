package com.pelvaro.mvpn.mitm2;

/**
 * Whether the local proxy refuses connections: set once the gateway rejects the client certificate and certificate
 * handling cannot mend it, so that no request goes out with a certificate the gateway refuses.
 */
public final class NetworkBlocker {
    private static volatile boolean blocked;

    private NetworkBlocker() {
    }

    public static boolean isBlocked() {
        return blocked;
    }

    public static void setBlocked(boolean isBlocked) {
        blocked = isBlocked;
    }
}
