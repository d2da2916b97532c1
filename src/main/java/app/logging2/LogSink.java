/*
 * Declares the six logging calls a sink implements, each taking a tag, a format string and
 * optional arguments, with one error and one warn variant also taking a Throwable.
 */
package app.logging2;

public interface LogSink {
    void debug(String tag, String message, Object... args);

    void error(String tag, String message, Object... args);

    void error(Throwable throwable, String tag, String message, Object... args);

    /**
     * The format string parameter is named arg here, and it is used in the same way as message.
     */
    void info(String tag, String arg, Object... args);

    void warn(String tag, String message, Object... args);

    void warn(Throwable throwable, String tag, String message, Object... args);

}
