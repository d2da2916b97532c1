package logging

/**
 * Backend logger that the facades (LogFacade, Log) write to; one method per level, the message
 * already formatted. code writes at the given android.util.Log priority.
 */
interface Logger {
    fun verbose(tag: String, message: String)

    fun debug(tag: String, message: String)

    fun info(tag: String, message: String)

    fun warn(tag: String, message: String)

    fun error(tag: String, message: String)

    fun exception(tag: String, message: String, throwable: Throwable)

    fun code(tag: String, message: String, priority: Int)

    fun getStackTraceString(throwable: Throwable?): String
}
