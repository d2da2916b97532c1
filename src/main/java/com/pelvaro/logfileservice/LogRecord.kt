/*
 * One log entry for batch sends, with logMessage's per-message fields.
 */
package com.pelvaro.logfileservice

data class LogRecord(
    val message: String,
    val moduleName: String,
    val level: String,
    val className: String,
    val threadId: Int,
    val sessionId: Int
)
