/*
 * Holds the callback interfaces for single and batch logging outcomes.
 */
package com.pelvaro.logfileservice

class LogMessageCallbacks {
    interface LogMessageCallback {
        fun onResult(result: LogMessageResult)
    }

    interface BatchLogMessageCallback {
        fun onResult(result: LogMessageResult)
    }
}
