/*
 * Implements ILogger by passing each tagged debug, info or error message to Android's Log at the
 * matching priority.
 */
package com.pelvaro.workspace.helper.common

import android.util.Log

class AndroidLogger : ILogger {

    override fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    override fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
