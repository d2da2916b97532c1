package com.pelvaro.client.Receiver.util;

import java.io.IOException;

/**
 * Null checks for values read from outside the app, such as streams that a content provider may
 * fail to open.
 */
public final class Checks {
    private Checks() {
    }

    /**
     * The value, or an IOException with the message when it is null.
     */
    public static Object requireNonNull(Object value, String message) throws IOException {
        if (value == null) {
            throw new IOException(message);
        }
        return value;
    }

    /**
     * Logs the message under the tag when the value is null; a non-null detail is appended.
     */
    public static void checkNotNull(Object value, String tag, String message, Object detail) {
        if (value == null) {
            AppLogger.error(tag, detail == null ? message : message + ": " + detail, null);
        }
    }
}
