/*
 * Serves as a thread's uncaught-exception handler: it prints and logs the throwable, marks the
 * shared session record's exit method as a crash, sends a session-end analytics event built from
 * that record plus an accessibility passthrough event, then forwards the exception to the prior
 * default handler.
 */
package com.pelvaro.util

import android.content.Context
import com.pelvaro.hdx.client.accessibility.AccessibilityUtil
import com.pelvaro.hdx.client.util.ExitMethod
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName

class CrashHandler(private val mContext: Context) : Thread.UncaughtExceptionHandler {
    /**
     * Captured at construction; when null, the exception goes no further than this handler.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    private val TAG: String = "CitrixUnCaughtExceptionHandler"

    override fun uncaughtException(t: Thread,  e: Throwable) {
        e.printStackTrace()
        LogFacade.logVerbose(TAG, "uncaught exception $e")

        // Record the crash as the session's exit method before passing on to the previous handler
        SessionInfo2.getOrCreateInstance().exitMethod = ExitMethod.crash
        TapAnalytics.sendEventWithObject(TapEventName.SESSION_END, SessionInfo2.getOrCreateInstance().toExitJson())
        AccessibilityUtil.sendPassthroughEvent(mContext, "Gesture passthrough off", 4194304)

        defaultHandler?.uncaughtException(t, e)
    }
}
