/*
 * The four core levels return Int and take an optional Throwable; verbose, warn and error are
 * default methods that forward to debug, w and e.
 */
package contracts

/**
 * The host's log that the device-management SDK writes to.
 */
interface MdmLogger {
    fun debug(tag: String, msg: String, tr: Throwable? = null): Int
    fun info(tag: String, msg: String, tr: Throwable? = null): Int
    fun e(tag: String, msg: String, tr: Throwable? = null): Int
    fun w(tag: String, msg: String, tr: Throwable? = null): Int
    /**
     * verbose has no level of its own and logs at debug.
     */
    fun verbose(tag: String, msg: String) = debug(tag, msg)
    fun warn(tag: String, msg: String) = w(tag, msg)
    fun error(tag: String, msg: String, tr: Throwable? = null) = e(tag, msg, tr)
}
