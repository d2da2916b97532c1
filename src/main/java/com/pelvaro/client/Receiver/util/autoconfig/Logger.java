package com.pelvaro.client.Receiver.util.autoconfig;

/**
 * Log sink of the auto-configuration code, handed in so that it can log without Android
 * (LogcatLogger writes to the app's log).
 */
public interface Logger {
    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void w(String tag, String message, Throwable e);

    void e(String tag, String message);

    void e(String tag, String message, Throwable e);
}
