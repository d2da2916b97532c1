package com.pelvaro.hdx.client.gui.application

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.hdx.client.ClientUtil
import com.pelvaro.hdx.client.gui.ReceiverView
import com.pelvaro.hdx.client.util.LaunchSource
import com.pelvaro.hdx.client.util.ReconnectDialogUtil
import audio.FeatureFlags
import dialog.ReconnectDialog
import app.resources.ResourceIds
import app.resources.ViewIds
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Orchestrates UI interactions for Session Reconnect (SR) and Auto Client Reconnect (ACR)
 * flows.
 *
 * This coordinator:
 *
 * - Manages timing and countdown of SR, ACR, and total timeout using [startReconnection]
 * and various phase-specific callbacks.
 *
 * - Updates the Reconnect overlay dialog to reflect the remaining time via [startCountdownUpdates].
 *
 * - Provides success/failure callbacks for SR and ACR stages through [onSrResult] and
 * [onAcrResult], which result in appropriate dialogs and phase transitions.
 *
 * - Reflects feature flags in [isReconnectAllowed] (e.g., prevents reconnection for certain
 *   launch sources or when reconnection is suppressed).
 *
 * - Supports a custom overlay factory via [dialogFactory].
 *
 * - Provides [attachOverlay] for direct overlay attachment.
 *
 * - Provides [updateDialogMessage] and [showFailureDialog] for status updates.
 *
 * - Uses [tickCountdown] to provide updated message when in progress.
 *
 * - Handles UI-thread safety and Receiver activity lifecycle using weak reference [activityRef].
 *
 *  The current phase is held in the atomic reference [phase].
 *
 *  ## Timeout Mode Selection
 *  The coordinator operates in one of two timeout modes, determined by [startReconnection]:
 *  **SR-Only Mode** ([acrTimeoutMillis] = 0):
 *   - On SR failure, reconnection is immediately cancelled
 *
 *  **SR+ACR Mode** ([acrTimeoutMillis] > 0):
 *   - On SR failure, the countdown continues and ACR is tracked through [beginAcrRetry]
 *     and [onAcrResult]
 *
 *
 * This object does not perform actual reconnect logic; it is purely presentation logic
 * and coordination.
 *
 * ## Example Usage:
 * ```kotlin
 * ReconnectionCoordinator.startReconnection(activity, srTimeoutMs, acrTimeoutMs, throwable)
 * ```
 *
 * ### Threading:
 * This class accesses Android UI from the UI thread when invoked via view updates.
 * Safe from worker threads via `activity.runOnUiThread`, used internally by methods like
 * [setReceiverAlpha].
 *
 * ### Reentrancy:
 * - Methods [onSrResult] and [onAcrResult] guard transitions by expected phase.
 * - [beginSrRetry] and [beginAcrRetry] store stage-specific callbacks.
 * - [complete] with success resets the phase to [ReconnectionPhase.IDLE].
 *
 */
object ReconnectionCoordinator {

    private var activityRef: WeakReference<Activity>? = null
    private var overlayRef: WeakReference<ReconnectDialog>? = null

    private var startTimeMillis = 0L
    private var srTimeoutMillis = 0L
    private var acrTimeoutMillis = 0L
    private var totalTimeoutMillis = 0L
    private var countdownRunnable: Runnable? = null
    private var failure: Throwable? = null

    private var dialogFactory: ((Activity, Throwable?) -> ReconnectDialog?)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    val phase = AtomicReference(ReconnectionPhase.IDLE)

    private var srRetryCallback: (() -> Unit)? = null
    private var acrRetryCallback: (() -> Unit)? = null

    /**
     * Available session reconnection feature
     */
    @JvmStatic
    val isSRFeatureEnabled: Boolean by lazy {
        FeatureFlags.getInstance().getBoolean(
            SessionManager.getInstance().context.getString(ResourceIds.srFeatureKey),
            false
        )
    }

    /**
     * Available auto client reconnect feature
     */
    @JvmStatic
    val isACRFeatureEnabled: Boolean by lazy {
        FeatureFlags.getInstance().getBoolean(
            SessionManager.getInstance().context.getString(ResourceIds.acrFeatureKey),
            false
        )
    }

    /**
     * Whether in-session reconnection is enabled via feature flag.
     */
    @JvmStatic
    val isInSessionReconnectionEnabled: Boolean by lazy {
        FeatureFlags.getInstance().getBoolean(
            SessionManager.getInstance().context.getString(ResourceIds.inSessionReconnectionFeatureKey),
            false
        )
    }

    private var suppressReconnect: Boolean = false

    /**
     * Resets coordinator state and clears the activity and overlay references.
     */
    private fun reset() {
        overlayRef = null
        activityRef?.clear()
        activityRef = null

        startTimeMillis = 0L
        srTimeoutMillis = 0L
        acrTimeoutMillis = 0L
        totalTimeoutMillis = 0L

        phase.set(ReconnectionPhase.IDLE)
        srRetryCallback = null
        acrRetryCallback = null

        setReceiverAlpha(1f)
    }

    /**
     * Returns whether reconnection is currently allowed based on feature flags.
     *
     * Reconnection is allowed when:
     * - In-session reconnection is enabled.
     * - The launch source is not an ICA download.
     * - Reconnection is not suppressed for this session.
     */
    fun isReconnectAllowed(): Boolean {
        return isInSessionReconnectionEnabled
                && launchSource != LaunchSource.IcaDownload.source
                && !suppressReconnect
    }

    /**
     * Cancels the reconnection process.
     * This clears all callbacks and timers, removes the overlay dialog, and resets the session state.
     */
    fun cancelReconnection() {
        cancelCountdown()
        overlayRef?.get()?.dismiss()
        reset()
    }

    /**
     * Initializes and starts the reconnection process.
     *
     * Sets the timeout values and activity context, then displays
     * a reconnection dialog and initiates countdown updates.
     *
     * @param activity The current Receiver [Activity].
     * @param srTimeout The SR phase timeout in milliseconds.
     * @param acrTimeout The ACR retry phase timeout in milliseconds.
     * @param throwable The exception that caused the reconnect trigger.
     */
    fun startReconnection(
        activity: Activity,
        srTimeout: Long,
        acrTimeout: Long,
        throwable: Throwable?
    ) {
        // Only one reconnection runs at a time; a call made while any phase other than IDLE is
        // active is ignored, so timeouts and the dialog from the first call stay in force.
        if (phase.get() != ReconnectionPhase.IDLE) return

        activityRef = WeakReference(activity)
        srTimeoutMillis = srTimeout
        acrTimeoutMillis = acrTimeout
        // The countdown covers both stages, e.g. a 30000 ms SR timeout plus a 60000 ms ACR timeout
        // gives 90000 ms, shown as 01:30 at the start.
        totalTimeoutMillis = srTimeoutMillis + acrTimeoutMillis
        // Stored here and read by every countdown tick, so remaining time is measured from this
        // call and not from when the dialog appears.
        startTimeMillis = System.currentTimeMillis()

        // The dialog is attached through runOnUiThread, so it may not exist yet when the first
        // update posted below runs; updates skip a missing overlay.
        showReconnectDialog(throwable)
        startCountdownUpdates()
    }

    fun setSuppressReconnect(value: Boolean) {
        suppressReconnect = value
    }

    private var launchSource: String? = null

    fun setLaunchSource(source: String?) {
        launchSource = source
    }

    /**
     * Handles the result of the Auto Client Reconnection (ACR) process.
     *
     * Updates the current phase to ACR_SUCCEEDED or ACR_FAILED based on the result, then
     * completes the reconnection accordingly.
     *
     * @param success Whether the ACR operation succeeded (`true`) or failed (`false`).
     */
    fun onAcrResult(success: Boolean) {
        // Results that arrive outside ACR_IN_PROGRESS, including late ones after completion or
        // cancellation, are dropped.
        if (phase.get() != ReconnectionPhase.ACR_IN_PROGRESS) return

        phase.set(if (success) ReconnectionPhase.ACR_SUCCEEDED else ReconnectionPhase.ACR_FAILED)
        complete(success)
    }

    /**
     * Marks the beginning of the ACR (Auto Client Reconnect) phase.
     *
     * Unless SR has succeeded or ACR is already in progress, succeeded or completed, this
     * transitions the state to ACR, captures the failure exception, stores the given [callback]
     * and dims the receiver view.
     *
     * @param throwable The exception that caused the reconnect trigger.
     * @param callback The retry callback to invoke during the ACR phase.
     */
    fun beginAcrRetry(throwable: Throwable?, callback: (() -> Unit)?) {
        // Entry is allowed from IDLE, SR_IN_PROGRESS, SR_FAILED and ACR_FAILED, so a failed ACR
        // attempt can start another round.
        if (phase.get() != ReconnectionPhase.SR_SUCCEEDED &&
            phase.get() != ReconnectionPhase.ACR_IN_PROGRESS &&
            phase.get() != ReconnectionPhase.ACR_SUCCEEDED &&
            phase.get() != ReconnectionPhase.COMPLETED_SUCCESS &&
            phase.get() != ReconnectionPhase.COMPLETED_FAILURE
        ) {
            acrRetryCallback = callback
            phase.set(ReconnectionPhase.ACR_IN_PROGRESS)
            // Later dialog updates show the message for this throwable in place of the one passed
            // to startReconnection.
            failure = throwable
            // The receiver view is dimmed while ACR runs; complete and reset restore it to fully
            // opaque.
            setReceiverAlpha(0.3f)
        }
    }

    /**
     * Handles the result of the Session Reconnection (SR) process.
     *
     * Updates the current phase to SR_SUCCEEDED or SR_FAILED based on the result. On success
     * the reconnection is completed; on failure without ACR it is cancelled.
     *
     * @param success Whether the SR operation succeeded (`true`) or failed (`false`).
     */
    fun onSrResult(success: Boolean) {
        // Only a result for an SR attempt in progress is handled; duplicate SUCCEEDED or FAILED
        // events are ignored.
        if (phase.get() != ReconnectionPhase.SR_IN_PROGRESS) return

        phase.set(if (success) ReconnectionPhase.SR_SUCCEEDED else ReconnectionPhase.SR_FAILED)

        // On SR failure with ACR configured, nothing else happens here: the phase stays SR_FAILED
        // and the countdown keeps running until ACR begins or the total timeout expires.
        if (success) {
            complete(true)
        } else if (acrTimeoutMillis == 0L) {
            // SR-only mode: No ACR fallback, cancel reconnection
            cancelReconnection()
        }
    }

    /**
     * Marks the beginning of the SR (Session Retry) phase.
     *
     * If the reconnection is in the IDLE or SR_FAILED phase, this transitions the state to
     * SR_IN_PROGRESS, captures the failure exception, and stores the given [callback].
     *
     * @param throwable The exception that caused the reconnect trigger.
     * @param callback The retry callback to invoke during the SR phase.
     */
    fun beginSrRetry(throwable: Throwable?, callback: (() -> Unit)?) {
        // SR_FAILED is accepted as well as IDLE, so a new SR attempt can follow a failed one; once
        // ACR has started, SR cannot restart.
        if (phase.get() == ReconnectionPhase.IDLE || phase.get() == ReconnectionPhase.SR_FAILED) {
            phase.set(ReconnectionPhase.SR_IN_PROGRESS)
            failure = throwable
            srRetryCallback = callback
        }
    }

    /**
     * Dispatches the updated reconnection phase to the appropriate retry callback.
     */
    fun dispatchPhaseCallbacks(state: ReconnectionPhase) {
        // The retry button routes to the callback of the stage the phase belongs to; IDLE and
        // COMPLETED_SUCCESS do nothing.
        when (state) {
            ReconnectionPhase.SR_IN_PROGRESS,
            ReconnectionPhase.SR_FAILED,
            ReconnectionPhase.SR_SUCCEEDED -> {
                srRetryCallback?.invoke()
            }

            ReconnectionPhase.ACR_IN_PROGRESS,
            ReconnectionPhase.ACR_FAILED,
            ReconnectionPhase.ACR_SUCCEEDED -> {
                acrRetryCallback?.invoke()
            }

            ReconnectionPhase.COMPLETED_FAILURE -> {
                // After a total timeout the SR callback wins when both are set; the ACR callback
                // is used only if SR never registered one.
                if (srRetryCallback != null) {
                    srRetryCallback?.invoke()
                } else {
                    acrRetryCallback?.invoke()
                }
            }
            else -> {}
        }
    }

    private class CoordinatorDialogListener : ReconnectDialog.ReconnectDialogListener {
        override fun onRetryRequested() {
            dispatchPhaseCallbacks(phase.get())
        }
    }
    /**
     * Displays the reconnect status overlay dialog using the current activity.
     *
     * The overlay is taken from [dialogFactory] if it provides one; otherwise a new overlay
     * is built. It is then attached on the UI thread.
     *
     * @param throwable The exception whose message is shown in the reconnect dialog.
     */
    fun showReconnectDialog(throwable: Throwable?) {
        val activity = activityRef?.get() ?: return

        // A factory that returns null falls back to the built-in dialog, which wires the retry
        // button to dispatchPhaseCallbacks.
        val dialog = dialogFactory?.invoke(activity, throwable) ?: run {
            val errors = ClientUtil.getErrorDetail(throwable, activity)
            ReconnectDialog.ReconnectDialogBuilder(activity)
                .setErrorMessage(errors)
                .setListener(CoordinatorDialogListener())
                .build()
        }

        // Building may happen off the UI thread, but showing the overlay must be on it.
        activity.runOnUiThread {
            attachOverlay(dialog)
        }
    }

    /**
     * Attaches the given overlay to the activity and starts fade-in animation.
     *
     * @param overlay The [ReconnectDialog] instance to attach.
     */
    private fun attachOverlay(overlay: ReconnectDialog) {
        overlay.show()
        overlayRef = WeakReference(overlay)
    }

    /**
     * Starts periodic UI updates showing the remaining time of the total timeout.
     *
     * Used internally to update the dialog message every second.
     */
    private fun startCountdownUpdates(
        nowMillis: () -> Long = { System.currentTimeMillis() },
        postDelayed: (Runnable, Long) -> Unit = { runnable, delay ->
            mainHandler.postDelayed(
                runnable,
                delay
            )
        }
    ) {
        // Whole seconds only, so a total of 90500 ms counts down from 90.
        fun getCountdown() = (totalTimeoutMillis / 1000).toInt()
        val delay = 0L

        // Immediate display without waiting the first tick.
        val activity = activityRef?.get()
        if (activity != null) {
            val message = activity.getString(ResourceIds.reconnectingMessage)
            // Shows the reconnecting text with no timer straight away; the first tick, posted with
            // the same zero delay, adds the timer right after.
            postDelayed(Runnable { updateDialogMessage(activity, message) }, delay) // ms delay
            countdownRunnable = CountdownRunnable(activity, message, nowMillis, getCountdown(), postDelayed)
        }
        // Null when the activity has been collected, in which case no countdown runs and the total
        // timeout never fires.
        countdownRunnable?.let { postDelayed(it, delay) }
    }

    /**
     * Updates the overlay dialog with the given message.
     *
     * @param activity The current receiver instance
     * @param message The text to display inside the dialog.
     */
    private fun updateDialogMessage(activity: Activity, message: String) {
        val dialog = overlayRef?.get()
        if (dialog != null) {
            val errors = ClientUtil.getErrorDetail(failure, activity)
            dialog.update(errors, message)
        }
    }

    /**
     * Runnable used to periodically update the retry timer UI.
     */
    internal class CountdownRunnable(
        private val activity: Activity,
        private val message: String,
        private val nowMillis: () -> Long,
        private val timeoutSeconds: Int,
        private val postDelayed: (Runnable, Long) -> Unit
    ) : Runnable {
        override fun run() {
            // Reads startTimeMillis on each tick rather than capturing it, so it always uses the
            // value from the current reconnection.
            tickCountdown(activity, message, nowMillis, timeoutSeconds, startTimeMillis, postDelayed, this)
        }
    }

    /**
     * Each tick updates the dialog with the remaining time and reschedules the next update.
     * If the elapsed time exceeds the total timeout, it marks reconnection as failed.
     */
    private fun tickCountdown(
        activity: Activity,
        message: String,
        nowMillis: () -> Long,
        timeoutSeconds: Int,
        startMillis: Long,
        postDelayed: (Runnable, Long) -> Unit,
        runnable: Runnable
    ) {
        val elapsed = nowMillis() - startMillis
        // Integer seconds, e.g. a 90 s timeout after 1500 ms elapsed gives 90 - 1 = 89.
        val remaining = timeoutSeconds - ((elapsed) / 1000).toInt()

        // Zero is still shown as 00:00; failure is declared only on the tick after that, roughly a
        // second past the timeout.
        if (remaining >= 0) {
            val minutes = remaining / 60
            val seconds = remaining % 60
            // Locale.US keeps ASCII digits whatever the device locale.
            val formatted = String.format(Locale.US, "%02d:%02d", minutes, seconds)
            val dialog = overlayRef?.get()
            if (dialog != null) {
                val errors = ClientUtil.getErrorDetail(failure, activity)
                dialog.update(errors, message, formatted)
            }

            // Rescheduled with the injected postDelayed; cancelCountdown removes it only when that
            // posts to mainHandler.
            postDelayed(runnable, 1000L)
        } else {
            // Set before complete(false) so the failure branch sees a phase other than IDLE and
            // shows the failure dialog.
            phase.set(ReconnectionPhase.COMPLETED_FAILURE)
            complete(false)
        }
    }

    /**
     * Displays a failure message in the overlay dialog when the reconnection has failed.
     * If reconnection is allowed, the overlay is dismissed and the reconnect dialog is shown instead.
     */
    private fun showFailureDialog() {
        val activity = activityRef?.get() ?: return
        val errorTitle = activity.getString(ResourceIds.errorTitle)
        val closeSession = activity.getString(ResourceIds.closeSession)

        // The empty third argument clears the countdown text in the overlay.
        overlayRef?.get()?.update(errorTitle, closeSession, "")

        // When reconnection is allowed, the overlay is replaced by a dialog offering to reconnect
        // or exit.
        if (isReconnectAllowed()) {
            overlayRef?.get()?.dismiss()
            ReconnectDialogUtil.showReconnectOrExitDialog(activity, failure)
        }
    }

    /**
     * Cancels the currently scheduled countdown UI updates.
     *
     * Should be called on successful reconnect, failure, or manual cancellation.
     */
    private fun cancelCountdown() {
        countdownRunnable?.let {
            mainHandler.removeCallbacks(it)
        }
        // Cleared so a later startCountdownUpdates with no activity cannot repost a stale
        // runnable.
        countdownRunnable = null
    }

    /**
     * Applies a given alpha value to the main receiver view on the provided activity.
     *
     * @param alpha The desired transparency level (0f = fully transparent, 1f = fully opaque).
     */
    private fun setOverlayAlpha(activity: Activity, alpha: Float) {
        activity.findViewById<ReceiverView>(ViewIds.receiverView)?.alpha = alpha
    }

    /**
     * Finalizes the reconnection process. On success the overlay is dismissed and the state
     * reset; on failure the failure dialog is shown.
     */
    private fun complete(success: Boolean) {
        cancelCountdown()
        // Restored before either outcome, so a failure dialog is never shown over a dimmed session
        // view.
        setReceiverAlpha(1f)
        if (success) {
            overlayRef?.get()?.dismiss()
            // Set before reset, which returns the phase to IDLE so a new reconnection can start.
            phase.set(ReconnectionPhase.COMPLETED_SUCCESS)
            reset()
        } else if (phase.get() != ReconnectionPhase.COMPLETED_SUCCESS &&
            phase.get() != ReconnectionPhase.IDLE
        ) {
            showFailureDialog()
            // Set after showFailureDialog, so the dialog code still sees the phase from before
            // completion.
            phase.set(ReconnectionPhase.COMPLETED_FAILURE)
        }
    }

    /**
     * Sets the alpha of the receiver view on the UI thread of the current activity.
     */
    fun setReceiverAlpha(alpha: Float) {
        // Does nothing once the activity has been collected or cleared; reset calls this after
        // clearing, so its own call never applies.
        val activity = activityRef?.get() ?: return
        activity.runOnUiThread {
            setOverlayAlpha(activity, alpha)
        }
    }
}
