/*
 * Shows a resizing dialog while a session resizes, and posts delayed checks that stop the resize
 * and later dismiss the dialog. showDialog creates the dialog once under the lock, shows it unless
 * the companion-wide suspended flag is set, and can pass a stop runnable to startResizing.
 * startResizing stamps lastResizeTime and posts two checks through timeoutRunner. Each check runs
 * its action only if its condition holds and enough time has passed since that stamp. Dismissal
 * goes through dismissIfElapsed, which keeps a shown dialog up for at least a second, and the
 * companion holds replaceable factories and flags shared by every instance.
 */
package com.pelvaro.hdx.client.gui.resizingExperience

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.resources.LayoutIds
import app.resources.StyleIds
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.util.BooleanSource
import com.pelvaro.util.LogFacade

class ResizingDialogManager(private val appContext: Context) {
    /**
     * Guards dialog and both timestamps; showDialog, dismiss, markResizeStart and each posted
     * check take it before reading or changing them.
     */
    private val lock = Any()
    private var dialog: AlertDialog? = null
    private var lastResizeTime: Long = 0
    private var dialogShownTime: Long = 0
    /**
     * Condition for the request check; it defaults to the fullscreen-with-0 x 0-size test, and the
     * two-argument constructor replaces it with the fixed webRTC value.
     */
    private var waitCondition: BooleanSource = defaultCondition

    constructor(context: Context, webRTC: Boolean) : this(context) {
        waitCondition = BooleanSource { identity(webRTC) }
    }

    private fun onDismissTimeout() {
        LogFacade.logVerbose(
            TAG, "Resizing - dismiss resizing timeout reached"
        )
        dismissIfElapsed()
    }

    private fun runIfConditionMet(condition: BooleanSource, timeout: Long, r: Runnable) {
        synchronized(lock) {
            // Passes only when the condition holds and the timeout has passed since
            // lastResizeTime; for example, stamp 5000, timeout 1000 and now 5999 give a span of
            // 1000, so r runs.
            if (checkTimeout.invoke(
                    condition,
                    timeout,
                    lastResizeTime,
                    TAG
                )
            ) {
                r.run()
            }
        }
    }

    private fun onRequestTimeout(stopResizingRunnable: Runnable) {
        LogFacade.logVerbose(
            TAG, "Resizing - request resizing timeout reached"
        )
        stopResizingRunnable.run()
    }

    private fun onCompleteTimeout(stopResizingRunnable: Runnable) {
        LogFacade.logVerbose(
            TAG, "Resizing - complete resizing timeout reached"
        )
        stopResizingRunnable.run()
        // Unless the stamp was renewed in between, more than 10 s have passed since
        // lastResizeTime, so this 1000 ms check passes on time alone and dismissal waits only on
        // the session not being fullscreen.
        postTimeoutCheck(
            REQUEST_RESIZING_TIMEOUT, BooleanSource { isSessionNotReady }
        ) { this.onDismissTimeout() }
    }

    private fun onDismissDialog() {
        synchronized(lock) {
            dismissIfElapsed()
        }
    }

    fun dismiss() {
        synchronized(lock) {
            if (dialog != null) {
                // While suspended, the dialog reference is kept rather than dismissed, so a later
                // call after suspension ends can still dismiss it.
                if (suspended) {
                    LogFacade.logVerbose(
                        TAG,
                        "Resizing - dialog is suspended, skip dismissing dialog"
                    )
                } else {
                    dismissIfElapsed()
                }
            }
        }
    }

    fun postTimeoutCheck(timeout: Long, condition: BooleanSource, r: Runnable) {
        timeoutRunner.invoke(
            timeout,
            Runnable { runIfConditionMet(condition, timeout, r) }
        )
    }

    fun markResizeStart() {
        synchronized(lock) {
            lastResizeTime = System.currentTimeMillis()
        }
    }

    /*
     * Keeps the dialog visible for at least RESIZING_DIALOG_DISMISS_TIMEOUT
     * after it was shown; an earlier call schedules the dismissal for later.
     */
    fun dismissIfElapsed() {
        if (dialog == null) {
            return
        }
        // Example: shown at 10000 and called at 10400, the span is 400, so dismissal is retried
        // through onDismissDialog after 600 ms.
        val now = System.currentTimeMillis()
        val timeSpan = now - dialogShownTime
        if (timeSpan >= RESIZING_DIALOG_DISMISS_TIMEOUT) {
            dialog!!.dismiss()
            dialog = null
        } else {
            ResizingUtil.invokeTimeoutRunner(
                RESIZING_DIALOG_DISMISS_TIMEOUT - timeSpan,
                Runnable { onDismissDialog() }
            )
        }
    }

    fun show() {
        showDialog(null)
    }

    fun showDialog(stopResizingRunnable: Runnable?) {
        synchronized(lock) {
            // Only the call that creates the dialog shows it and starts the timeouts; while a
            // dialog exists, further calls and their stopResizingRunnable have no effect.
            if (dialog == null) {
                val view = inflateView.invoke(appContext)
                val d = createDialog.invoke(appContext)
                dialog = d
                d.setView(view)
                d.setCanceledOnTouchOutside(false)
                if (suspended) {
                    LogFacade.logVerbose(
                        TAG,
                        "Resizing - dialog is suspended, skip showing dialog"
                    )
                } else {
                    d.show()
                    // Set only when the dialog is actually shown; a dialog created while suspended
                    // keeps the earlier value, 0 at first.
                    dialogShownTime = System.currentTimeMillis()
                }

                if (stopResizingRunnable != null) {
                    startResizing(stopResizingRunnable)
                }
            }
        }
    }

    fun startResizing(stopResizingRunnable: Runnable) {
        markResizeStart()
        // Both checks are posted together: the request check fires after 1 s and the completion
        // check after 10 s, and each runs stopResizingRunnable only if its condition holds at that
        // moment.
        postTimeoutCheck(
            REQUEST_RESIZING_TIMEOUT, waitCondition
        ) { onRequestTimeout(stopResizingRunnable) }
        postTimeoutCheck(
            COMPLETE_RESIZING_TIMEOUT, sessionReadyCondition
        ) { onCompleteTimeout(stopResizingRunnable) }
    }

    companion object {
        private const val TAG = "ResizingDialogManager"
        private const val RESIZING_DIALOG_DISMISS_TIMEOUT = 1000L
        private const val REQUEST_RESIZING_TIMEOUT = 1000L
        private const val COMPLETE_RESIZING_TIMEOUT = 10000L

        var inflateView: (Context) -> View = { context: Context ->
            LayoutInflater.from(context).inflate(LayoutIds.resizingDialog, null)
        }

        var createDialog: (Context) -> AlertDialog =
            { context: Context -> AlertDialog.Builder(context, StyleIds.resizingDialogStyle).create() }

        /**
         * Companion vars are shared by all instances and can be swapped to change how dialogs are
         * built and how delays are posted.
         */
        var timeoutRunner: (Long, Runnable) -> Boolean = ResizingUtil.invokeTimeoutRunner
        private var checkTimeout: (BooleanSource, Long, Long, String) -> Boolean =
            ResizingUtil.checkTimeout
        private var defaultCondition: BooleanSource =
            BooleanSource { this.isDefaultReady }
        private var isSuspended = false
        /**
         * Shared across instances; ResizingUtil reads it to skip the resizing experience and
         * clears it in skipResizingExperienceOnce.
         */
        var suspended: Boolean
            get() = isSuspended
            set(suspend) {
                isSuspended = suspend
            }
        private var sessionReadyCondition: BooleanSource =
            BooleanSource { this.isSessionReady }

        private fun identity(webRTC: Boolean): Boolean {
            return webRTC
        }

        // True when the session UI reports fullscreen while its display size is still 0 x 0
        private val isDefaultReady: Boolean
            get() {
                val sessionUiController = SessionUiController.getInstance()
                if (sessionUiController.isFullscreen()) {
                    val physicalSize =
                        sessionUiController.displaySize
                    if (physicalSize.width == 0 && physicalSize.height == 0) {
                        return true
                    }
                }
                return false
            }
        private val isSessionReady: Boolean
            get() = SessionUiController.getInstance().isFullscreen()

        /**
         * Used as the dismissal condition after the completion timeout: true once the session is
         * no longer fullscreen.
         */
        private val isSessionNotReady: Boolean
            get() = !sessionReadyCondition.asBoolean
    }
}
