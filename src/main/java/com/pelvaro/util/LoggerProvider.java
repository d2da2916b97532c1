/*
 * Hands out either the trace logger or a no-op logger, depending on two static flags.
 */
package com.pelvaro.util;

import logging.Logger;

public final class LoggerProvider {

    /**
     * Defaults to false, so the debug logger stays no-op until setDebug(true) is called.
     */
    private static boolean debugFlag;

    private static boolean enabledFlag = true;

    public static  final  void  setEnabled(boolean value)
    {
        enabledFlag = value;
    }

    public static final void setDebug(boolean value)
    {
        debugFlag = value;
    }

    public static final LoggerProvider INSTANCE = new LoggerProvider();

    private static final Logger defaultLogger = TraceLogger.INSTANCE;

    private LoggerProvider() {}

    /**
     * Logging is on by default; only setEnabled(false) switches this getter to the no-op logger.
     */
    public final Logger getLogger() {
        return  enabledFlag ? defaultLogger : NoOpLogger.INSTANCE;
    }

    public final Logger getDebugLogger() {

        // Both flags must be true to get the real logger; otherwise the no-op logger is returned.
        return ((enabledFlag && debugFlag)) ? defaultLogger : NoOpLogger.INSTANCE;
    }
}
