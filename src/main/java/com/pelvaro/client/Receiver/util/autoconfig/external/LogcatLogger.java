/*
 * Routes the autoconfig Logger calls to AppLogger: info, warn and error go to matching AppLogger
 * methods, debug messages are dropped, and the Throwable overloads append the exception's message
 * to the text.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;

public class LogcatLogger implements Logger {
    @Override
    public void d(String tag, String message) {

    }

    @Override
    public void e(String tag, String message, Throwable e) {
        // The message is appended without a separator; a null exception message appends the text
        // "null".
        AppLogger.log(tag, message + e.getMessage(), 6);
    }

    @Override
    public void i(String tag, String message) {
        AppLogger.info(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        AppLogger.logError(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        AppLogger.warn(tag, message);
    }

    @Override
    public void w(String tag, String message, Throwable e) {
        w(tag, message + e.getMessage());
    }
}
