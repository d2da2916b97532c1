/*
 * Reports a crash, then hands the throwable to whichever default uncaught-exception handler was
 * installed when this object was built. Reporting logs the exception, records the session exit as
 * a crash, sends a SESSION_END analytics event with the exit JSON and sends an accessibility
 * event.
 */
package com.pelvaro.util

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import com.pelvaro.hdx.client.accessibility.AccessibilityUtil
import com.pelvaro.hdx.client.util.ExitMethod
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName

class CitrixUnCaughtExceptionHandler(private val mContext: Context) : Thread.UncaughtExceptionHandler {
    private val defaultUEH: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    private val TAG = "CitrixUnCaughtExceptionHandler"
    override fun uncaughtException(t: Thread, e: Throwable) {
        Log.d(TAG, "uncaught exception ${e.printStackTrace()}")
        SessionInfo2.getOrCreateInstance().exitMethod = ExitMethod.crash
        TapAnalytics.sendEventWithObject(TapEventName.SESSION_END, SessionInfo2.getOrCreateInstance().toExitJson())
        AccessibilityUtil.sendAccessibilityEvent(
            mContext,
            "Gesture passthrough off", AccessibilityEvent.TYPE_WINDOWS_CHANGED
        )
        // Delegating last lets the reporting steps run first; with no earlier default handler,
        // nothing further happens.
        defaultUEH?.uncaughtException(t, e)
    }
}
