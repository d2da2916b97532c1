package com.pelvaro.devicetrust

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import qa.Consumer2
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Unified permission request queuing system.
 *
 * Provides queuing of permission requests using ConcurrentLinkedQueue
 * and Intent-based activity launching via PermissionRequestActivity. All permission
 * requests are serialized through a single activity.
 *
 * The system ensures that only one permission request is active at a time, with
 * subsequent requests queued until the current request completes.
 *
 * @see PermissionRequestActivity for the actual permission UI
 */
object PermissionController {
    private val TAG = PermissionController::class.java.simpleName

    @VisibleForTesting
    val requestQueue = ConcurrentLinkedQueue<PermissionRequest>()

    @VisibleForTesting
    val isProcessingRequest = AtomicBoolean(false)

    @VisibleForTesting
    var currentCallbackRef: WeakReference<Consumer2<Boolean>>? = null

    @VisibleForTesting
    var currentLatch: CountDownLatch? = null

    private var appContext: Context? = null

    /**
     * Handles when request processing completes or fails.
     *
     * Resets state and triggers next request.
     */
    private fun completeCurrentRequest() {
        isProcessingRequest.set(false)
        currentCallbackRef = null
        currentLatch?.countDown()
        currentLatch = null

        processNextRequest()
    }

    /**
     * Handles activity launch failures.
     */
    private fun handleActivityLaunchFailure() {
        currentCallbackRef?.get()?.invoke(false)

        completeCurrentRequest()
    }

    /**
     * Handles timeout scenarios.
     */
    private fun handleTimeout() {
        currentCallbackRef?.get()?.invoke(false)

        completeCurrentRequest()
    }

    /**
     * Processes the next request in the queue.
     *
     * Launches PermissionRequestActivity for the next pending request or marks processing as complete if queue is
     * empty. Uses CountDownLatch to wait for asynchronous completion.
     *
     * @return true if the queue was empty or the request completed within the timeout, false on launch failure or
     * timeout
     */
    private fun processNextRequest(): Boolean {
        // Only the caller that flips false to true launches an activity; any other caller instead
        // blocks on the latch of the request already in flight.
        if (!isProcessingRequest.compareAndSet(false, true)) {
            return waitForCurrentRequest()
        }

        // The queue can be empty when completeCurrentRequest chains here after the last request,
        // so the flag must be released again.
        val request = requestQueue.poll()
        if (request == null) {
            isProcessingRequest.set(false)
            return true
        }

        // The latch is created before the launch so that the activity can never count down a latch
        // that does not exist yet.
        currentLatch = CountDownLatch(1)
        // A weak reference lets the caller's callback be collected; if it has been, the result is
        // dropped and the queue still advances.
        currentCallbackRef = WeakReference(request.onResult)

        val intent = Intent(appContext, PermissionRequestActivity::class.java).apply {
            // appContext is an application context, not an activity, so NEW_TASK is required to
            // start an activity from it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("permission", request.permission)
            putExtra("explanationText", request.explanationText)
            putExtra("settingsText", request.settingsText)
        }

        return try {
            // If appContext is null, nothing is launched and the wait runs until the 60 second
            // timeout.
            appContext?.startActivity(intent)
            // This blocks the calling thread for up to 60 seconds, so calling it on the main
            // thread would stall the permission dialog itself.
            waitForCurrentRequest()
        } catch (e: Exception) {
            handleActivityLaunchFailure()
            false
        }
    }

    /**
     * Waits for the current request to complete using the CountDownLatch.
     *
     * @return true if the request completed within timeout, false otherwise
     */
    private fun waitForCurrentRequest(): Boolean {
        return try {
            // This assumes a latch was set by the caller that won the compareAndSet; if that
            // caller has already cleared it, the !! throws.
            if (!currentLatch!!.await(60, TimeUnit.SECONDS)) {
                handleTimeout()
                false
            } else {
                true
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so callers further up can still see that the thread
            // was interrupted.
            Thread.currentThread().interrupt()
            handleTimeout()
            false
        }
    }

    /**
     * Clears all pending permission requests.
     *
     * Active requests will be terminated with failure result.
     */
    fun clearRequests() {
        requestQueue.clear()
        // An in-flight request is failed and its latch released, so a thread blocked in
        // waitForCurrentRequest returns false instead of waiting out the timeout.
        if (isProcessingRequest.get()) {
            handleTimeout()
        }
    }

    /**
     * Called by PermissionRequestActivity when permission result is available.
     *
     * @param granted Whether the permission was granted
     */
    internal fun onPermissionResult(granted: Boolean) {
        currentCallbackRef?.get()?.invoke(granted)
        completeCurrentRequest()
    }

    /**
     * Queues a permission request for processing.
     *
     * If the permission is already granted, the callback is invoked immediately with success. Otherwise, the request is
     * queued and processed via PermissionRequestActivity, waiting for the current request to complete.
     *
     * @param context Android context (application context recommended)
     * @param permission Android permission string to request
     * @param explanationText Dialog explanation text
     * @param settingsText Settings redirect dialog text
     * @param callback Completion callback (true=granted, false=denied)
     * @return true if permission was already granted or the request completed within the timeout, false otherwise
     */
    fun requestPermission(
        context: Context,
        permission: String,
        explanationText: String,
        settingsText: String,
        callback: Consumer2<Boolean>
    ): Boolean {
        // An already granted permission skips the queue entirely and reports success on the
        // calling thread.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return true
        }

        // Store application context on first request
        if (appContext == null) {
            // The application context outlives activities, so this long-lived object does not hold
            // an activity.
            appContext = context.applicationContext ?: context
        }

        val request = PermissionRequest(permission, explanationText, settingsText, callback)
        requestQueue.offer(request)

        return processNextRequest()
    }

    @Keep
    @VisibleForTesting
    fun resetForTesting() {
        requestQueue.clear()
        isProcessingRequest.set(false)
        currentLatch = null
        currentCallbackRef = null
        appContext = null
    }
}
