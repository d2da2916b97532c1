package com.pelvaro.sdk.cgp.enum_

/**
 * An Enum that specifies the level of logging that is to be propagated to the host app. The Log Level levels in order of increasing severity
 * are :
 * <ul>
 *      <li>DEBUG : for development purpose</li>
 *      <li>INFO : used to learn about an internal state of the system</li>
 *      <li>WARN : indicates a potential error condition, can be a result of device configuration or resources</li>
 *      <li>ERROR : indicates an errorous condition</li>
 * </ul>
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR;

    /**
     * fromInteger maps native log levels onto this enum, for example 2 maps to WARN.
     */
    companion object {
        /**
         * Maps an integer value to `LogLevel`. Any unmapped value maps to `LogLevel.DEBUG`
         *
         * @param x - the input value
         * @return a `LogLevel` value
         */
        fun fromInteger(x: Int): LogLevel {
            // Negative and out-of-range values such as 0, 4 or -1 all fall back to DEBUG, so
            // unknown severities are never dropped, only downgraded.
            return when (x) {
                1 -> INFO
                2 -> WARN
                3 -> ERROR
                else -> DEBUG
            }
        }
    }
}
