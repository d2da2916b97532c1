package com.pelvaro.hdx.client.util

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Tracks the time since the last stored timestamp and emits false once [timeoutSeconds] have passed.
 */
class TimeoutController(context: Context, private val timeoutSeconds: Long = -1) : MutableLiveData<Boolean>() {
    /**
     * One thread runs the timeout task, so posting false is never done on the main thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var pendingTask: ScheduledFuture<*>? = null
    /**
     * The timestamp lives in shared multiprocess preferences, so other processes see the same last
     * activity.
     */
    private val preferences = MultiprocessPreferenceHelper.getPreferences(context, "HDX")
    private val timestampKey: String = "timestamp"

    /**
     * If no timestamp is recorded, the value is set to true. If the last timestamp recorded is more than
     * [timeoutSeconds] old, the value is set to false immediately. Otherwise a scheduled task is created that
     * posts false once the remaining time has passed.
     */
    override fun onActive() {
        super.onActive()

        val lastTimestampMillis = preferences.getLong(timestampKey, 0)

        // A stored 0 means no activity was ever recorded, and the value becomes true.
        if (lastTimestampMillis == 0L) {
            setValue(true)
        } else if ((Date().time - lastTimestampMillis) / 1000 < timeoutSeconds) {
            // affected by local system clock. create scheduled task to run after the remaining time.
            pendingTask?.cancel(true)
            pendingTask = executor.schedule(
                { postValue(false) },
                timeoutSeconds - (Date().time - lastTimestampMillis) / 1000,
                TimeUnit.SECONDS
            )
        } else {
            // affected by local system clock. time already elapsed, set the value immediately.
            setValue(false)
        }
    }

    /**
     * Cancels any pending scheduled task.
     */
    override fun onInactive() {
        super.onInactive()

        pendingTask?.cancel(true)
        pendingTask = null
    }

    /**
     * Store a new timestamp and reset the timer.
     */
    fun resetTimer() {
        preferences.putLong(timestampKey, Date().time)

        pendingTask?.cancel(true)
        // Starts a full countdown from now, replacing any pending task.
        pendingTask = executor.schedule({ postValue(false) }, timeoutSeconds, TimeUnit.SECONDS)
    }

    /**
     * Unlocked restarts the countdown; locked stops it until the user unlocks again.
     */
    fun setUnlocked(unlocked: Boolean) {
        if (unlocked) {
            resetTimer()
        } else {
            pendingTask?.cancel(true)
            pendingTask = null
        }
    }

    /**
     * Stores the current time as the latest timestamp.
     */
    fun markActivity() {
        // Unlike resetTimer, this leaves any already scheduled task running.
        preferences.putLong(timestampKey, Date().time)
    }
}
