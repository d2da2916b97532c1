package com.pelvaro.util

import logging.Logger
import logging.Tracer

/**
 * The logger and tracer that LogFacade and Log write to: TraceLogger, which masks sensitive
 * messages before they reach android.util.Log.
 */
object LogBackend {
    @JvmStatic
    fun logger(): Logger = TraceLogger

    @JvmStatic
    fun tracer(): Tracer = TraceLogger
}
