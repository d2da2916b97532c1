package logging

import loggers.Logger2Impl

/**
 * Tagged logger that classes get through Koin or getInstance. d, i, log and warning are the
 * short names some callers use for debug, error, info and warn.
 */
interface Logger2 {
    fun verbose(tag: String, message: String)

    fun debug(tag: String, message: String)

    fun info(tag: String, message: String)

    fun warn(tag: String, message: String)

    fun error(tag: String, message: String)

    fun error(tag: String, message: String, throwable: Throwable?) =
        error(tag, if (throwable == null) message else "$message: $throwable")

    fun d(tag: String, message: String) = debug(tag, message)

    fun e(tag: String, message: String) = error(tag, message)

    fun i(tag: String, message: String) = info(tag, message)

    fun log(tag: String, message: String) = info(tag, message)

    fun warning(tag: String, message: String) = warn(tag, message)

    companion object {
        private val shared: Logger2 by lazy { Logger2Impl() }

        @JvmStatic
        fun getInstance(): Logger2 = shared
    }
}
