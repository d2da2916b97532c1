package com.pelvaro.util

/**
 * android.util.Log's calls, plus feature traces, written through LogBackend. shouldObfuscate and
 * the AOT upload flag are switched by the app for the loggers that read them.
 */
object Log {
    @JvmStatic
    var shouldObfuscate = false

    @Volatile
    private var aotUploadFFEnabled = false

    @JvmStatic
    fun setAotUploadFFEnabled(isEnabled: Boolean) {
        aotUploadFFEnabled = isEnabled
    }

    @JvmStatic
    fun v(tag: String, message: String) = LogBackend.logger().verbose(tag, message)

    @JvmStatic
    fun d(tag: String, message: String) = LogBackend.logger().debug(tag, message)

    @JvmStatic
    fun i(tag: String, message: String) = LogBackend.logger().info(tag, message)

    @JvmStatic
    fun w(tag: String, message: String) = LogBackend.logger().warn(tag, message)

    @JvmStatic
    fun e(tag: String, message: String) = LogBackend.logger().error(tag, message)

    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable) = LogBackend.logger().exception(tag, message, throwable)

    /** Writes at the given android.util.Log priority, 2 (VERBOSE) to 7 (ASSERT). */
    @JvmStatic
    fun print(tag: String, message: String, priority: Int) = LogBackend.logger().code(tag, message, priority)

    @JvmStatic
    fun getStackTraceString(throwable: Throwable?): String = LogBackend.logger().getStackTraceString(throwable)

    @JvmStatic
    fun traceInfo(tag: String, feature: String, message: String) = LogBackend.tracer().traceInfo(tag, feature, message)

    @JvmStatic
    fun traceWarning(tag: String, feature: String, message: String) = LogBackend.tracer().traceWarning(tag, feature, message)

    @JvmStatic
    fun traceError(tag: String, feature: String, message: String) = LogBackend.tracer().traceError(tag, feature, message)
}
