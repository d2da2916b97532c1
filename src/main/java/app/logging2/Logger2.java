/*
 * Gives static access to logging by forwarding each call unchanged to one shared LogSink, which is
 * taken from LoggerFactory.getDefaultLogger when the class initializes.
 */
package app.logging2;

public abstract class Logger2 {

    private static LogSink delegate = LoggerFactory.getDefaultLogger();
    /**
     * Nothing in this class assigns it after initialization, so isEnabled reports false, and the
     * logging methods forward their calls whatever its value.
     */
    private static boolean enabled = false;

    public static void debug(String tag, String message, Object... args) {
        delegate.debug(tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        delegate.error(tag, message, args);
    }

    public static void error(Throwable throwable, String tag, String message, Object... args) {
        delegate.error(throwable, tag, message, args);
    }

    public static void info(String tag, String arg, Object... args) {
        delegate.info(tag, arg, args);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void warn(String tag, String message, Object... args) {
        delegate.warn(tag, message, args);
    }

    public static void warn(Throwable throwable, String tag, String message, Object... args) {
        delegate.warn(throwable, tag, message, args);
    }

}
