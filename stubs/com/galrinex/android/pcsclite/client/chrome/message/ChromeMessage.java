// The smart-card library's base of the Chrome-bridge messages (not in the first commit), written from its callers:
// a message is a JSON object {"type": ..., "data": {...}}.
package com.galrinex.android.pcsclite.client.chrome.message;

public abstract class ChromeMessage {
    protected final String type;

    protected ChromeMessage(String type) {
        this.type = type;
    }

    public static boolean messageLoggingEnabled() {
        return android.util.Log.isLoggable("galriNex", android.util.Log.DEBUG);
    }

    protected static long msTime() {
        return System.nanoTime() / 1000000L;
    }

    @Override
    public String toString() {
        return String.format("[%s]", type);
    }
}
