/*
 * Declares logging at five fixed severities, at an int level and with a throwable, each call
 * taking a tag and a message, plus formatting a throwable as a string.
 */
package app.diagnostics;

public interface LogWriter {
    void logVerbose(String tag, String message);
    void logDebug(String tag, String message);
    void logInfo(String tag, String message);
    void logWarning(String tag, String message);
    void logError(String tag, String message);
    void logException(String tag, String message, Throwable throwable);
    void logWithLevel(String tag, String message, int logLevel);
    String formatThrowable(Throwable throwable);
}
