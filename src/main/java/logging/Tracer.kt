package logging

/**
 * Backend for feature traces: each line is written under the tag and names the feature it
 * belongs to.
 */
interface Tracer {
    fun traceInfo(tag: String, feature: String, message: String)

    fun traceWarning(tag: String, feature: String, message: String)

    fun traceError(tag: String, feature: String, message: String)

    fun traceFatal(tag: String, feature: String, message: String)
}
