/*
 * Builds a Logger2 that writes to the Android log under a fixed tag. log uses the priority given
 * at creation, and logWithPriority uses the priority passed on each call.
 */
package com.pelvaro.client.pasdk.beacon;

import android.util.Log;

public class LoggerFactory {
    public static Logger2 createLogger(final int priority, final String tag) {
        return new Logger2() {
            @Override public void log(String msg) {
                Log.println(priority, tag, msg);
            }

            @Override public void logWithPriority(final int priority, final String msg) {
                Log.println(priority, tag, msg);
            }
        };
    }

    public interface Logger2 {
        void log(String msg);

        void logWithPriority(final int priority, final String msg);
    }
}
