package com.pelvaro.devicetrust

/**
 * Logger interface for device trust signal collection and reporting.
 * Provides multi-level logging capabilities for debugging, error reporting, and tracing.
 *
 * @see SignalCollector for usage in data collection
 */
interface ILogger {
    /**
     * Log error message with format string and variable arguments.
     *
     * @param msgFormat Format string
     * @param args Variable arguments to substitute in message
     */
    fun error(tag: String, msgFormat: String, vararg args: String)

    /**
     * Log warning message with format string and variable arguments.
     *
     * @param msgFormat Format string
     * @param args Variable arguments to substitute in message
     */
    fun warn(tag: String, msgFormat: String, vararg args: String)

    /**
     * Log informational message with format string and variable arguments.
     *
     * @param msgFormat Format string
     * @param args Variable arguments to substitute in message
     */
    fun info(tag: String, msgFormat: String, vararg args: String)

    /**
     * Log debug message with format string and variable arguments.
     *
     * @param msgFormat Format string
     * @param args Variable arguments to substitute in message
     */
    fun debug(tag: String, msgFormat: String, vararg args: String)

    /**
     * Log verbose message with format string and variable arguments.
     *
     * @param msgFormat Format string
     * @param args Variable arguments to substitute in message
     */
    fun verbose(tag: String, msgFormat: String, vararg args: String)

    /**
     * Trace a fatal event.
     *
     * @param feature Feature the event belongs to
     * @param message Event message
     */
    fun traceFatal(tag: String, feature: String, message: String)

    /**
     * Trace an error event.
     *
     * @param feature Feature the event belongs to
     * @param message Event message
     */
    fun traceError(tag: String, feature: String, message: String)

    /**
     * Trace a warning event.
     *
     * @param feature Feature the event belongs to
     * @param message Event message
     */
    fun traceWarning(tag: String, feature: String, message: String)

    /**
     * Trace an informational event.
     *
     * @param feature Feature the event belongs to
     * @param message Event message
     */
    fun traceInfo(tag: String, feature: String, message: String)
}
