package app.logging2;

/**
 * Builds one instance of each sink when the class loads and hands out the Android sink as the
 * default.
 */
public abstract class LoggerFactory {

    private static final LogSink DEBUG_LOGGER = new AndroidDebugLogger();
    private static final LogSink NOOP_LOGGER = new NoOpLogger();
    private static final LogSink QUIET_LOGGER = new AndroidQuietLogger();
    private static final LogSink ANDROID_LOGGER = new AndroidLogger();

    /**
     * Returns the same instance on every call, so all callers share one sink.
     */
    public static LogSink getDefaultLogger(){
        return ANDROID_LOGGER;
    }
}
