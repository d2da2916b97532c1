/*
 * Implements every LogSink call with an empty body, so messages are neither formatted nor written.
 * The class implements LogSink directly and does not use BaseLogger's format.
 */
package app.logging2;

final class NoOpLogger implements LogSink {
    @Override
    public void debug(String tag, String message, Object... args) {

    }

    @Override
    public void warn(String tag, String message, Object... args) {

    }

    @Override
    public void info(String tag, String message, Object... args) {

    }

    @Override
    public void error(Throwable throwable, String tag, String message, Object... args) {

    }

    @Override
    public void warn(Throwable throwable, String tag, String message, Object... args) {

    }

    @Override
    public void error(String tag, String message, Object... args) {

    }
}
