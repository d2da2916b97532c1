/*
 * Declares tracing at four severities, each call taking fqn, frame and message strings.
 */
package app.diagnostics;

public interface TraceLogger {
    void traceInfo(String fqn, String frame, String message);
    void traceWarning(String fqn, String frame, String message);
    void traceError(String fqn, String frame, String message);
    void traceFatal(String fqn, String frame, String message);
}
