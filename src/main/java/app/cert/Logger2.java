/*
 * Singleton adapter that forwards log calls to AppLogger.logger by level and drops the source tag
 * that each method takes. trace is routed to debug, and the error overload that takes a throwable
 * delegates to errorWithThrowable.
 */
package app.cert;

import app.mam.AppLogger;

public class Logger2 {
    private static Logger2 instance;

    public Logger2() {
    }

    /**
     * Created lazily under the class lock; the public constructor still allows other instances,
     * and they behave the same.
     */
    public static synchronized Logger2 getInstance() {
        if (instance == null) {
            instance = new Logger2();
        }

        return instance;
    }

    public void debug(String source, String message) {
        AppLogger.logger.debug5(message);
    }

    public void debugWithThrowable(String source, String message, Throwable throwable) {
        AppLogger.logger.debug5(message, throwable);
    }

    public void error(String source, String message) {
        AppLogger.logger.error(message);
    }

    public void error(String source, String message, Throwable throwable) {
        errorWithThrowable(source, message, throwable);
    }

    public void errorWithThrowable(String source, String message, Throwable throwable) {
        AppLogger.logger.error(message, throwable);
    }

    public void info(String source, String message) {
        AppLogger.logger.info(message);
    }

    public void trace(String source, String message) {
        this.debug(source, message);
    }

    public void warning(String source, String message) {
        AppLogger.logger.warning(message);
    }
}
