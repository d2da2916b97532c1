/*
 * Interface for reporting errors and events, with one blocking, interruptible call that returns a
 * boolean.
 */
package app.receiver;

public interface DiagnosticLogger {
    void reportError(Throwable t, boolean fatal);
    void logEvent(String eventName, String eventProperties);
    boolean awaitResponse(String eventName, String eventProperties) throws InterruptedException;
}
