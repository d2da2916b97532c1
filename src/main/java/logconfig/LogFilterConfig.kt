package logconfig

/**
 * What a logging facade registers with LoggerInitializer: whether tracing is on, and the words
 * that mark a message as sensitive, bare and padded with spaces.
 */
interface LogFilterConfig {
    fun isTracing(): Boolean

    fun keywords(): Set<String>

    fun paddedKeywords(): Set<String>
}
