package logging

import logconfig.LogFilterConfig

/**
 * Holds the filter config that a logging facade registers when it is first used (the last one
 * registered wins); the backend loggers read it to decide what to mask.
 */
object LoggerInitializer {
    @Volatile
    var config: LogFilterConfig? = null
        private set

    @JvmStatic
    fun register(config: LogFilterConfig) {
        this.config = config
    }
}
