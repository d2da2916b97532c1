package com.pelvaro.util

import logging.Logger

/**
 * The logger LoggerProvider hands out while logging is switched off: it drops every message.
 */
object NoOpLogger : Logger {
    override fun verbose(tag: String, message: String) {}

    override fun debug(tag: String, message: String) {}

    override fun info(tag: String, message: String) {}

    override fun warn(tag: String, message: String) {}

    override fun error(tag: String, message: String) {}

    override fun exception(tag: String, message: String, throwable: Throwable) {}

    override fun code(tag: String, message: String, priority: Int) {}

    override fun getStackTraceString(throwable: Throwable?): String = ""
}
