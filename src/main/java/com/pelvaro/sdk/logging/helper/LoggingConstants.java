package com.pelvaro.sdk.logging.helper;

/** Constants of the SDK's logging. */
public final class LoggingConstants {

    /** The level that a reset of the logging settings gives: INFO, as LoggingParams' default. */
    public static final int DEFAULT_LOG_LEVEL = 4;

    private LoggingConstants() {
    }
}
