/*
 * Adapts Android's Log.println to the ILogger interface. The single-argument log uses the level
 * fixed at creation, the two-argument form takes its own priority, and both use the same tag.
 */
package com.pelvaro.client.pasdk.beacon;

import android.util.Log;

public class LogHelper {
    public interface ILogger {
        void log(String message);
        void log(int priority, String msg);
    }

    public static ILogger getAndroidLogger(final int defaultLevel, final String tag){
        return new ILogger() {
            @Override
            public void log(String message) {
                Log.println(defaultLevel, tag, message);
            }

            @Override
            public void log(int priority, String msg) {
                Log.println(priority, tag, msg);
            }
        };
    }
}
