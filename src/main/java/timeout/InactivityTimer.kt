package timeout

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.pelvaro.client.Receiver.repository.storage.PreferencesStorage
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Timer that keeps the time of its last reset in [PreferencesStorage] and posts false once
 * the configured number of seconds has elapsed since then. Pending tasks run on a
 * single-thread scheduled executor.
 *
 * Lifecycle:
 * - Active with no stored timestamp - sets true immediately.
 * - Active with time left - schedules posting false after the remaining seconds.
 * - Active with the timeout already elapsed - sets false immediately.
 * - Inactive - cancels the pending task.
 **/
class InactivityTimer(context: Context, private var timeoutSeconds: Long = 0) : MutableLiveData<Boolean>() {
  /**
   * Having one thread means a scheduled post never runs at the same time as another one from this
   * timer.
   */
  private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
  private var pendingTask: ScheduledFuture<*>? = null
  private val store = PreferencesStorage(context)

  private fun onTimerFired() = postValue(false)

  /**
   * Posts false once the timeout set by [resetTimeout] has elapsed.
   */
  private fun onTimerReset() = postValue(false)

  // Inherits Javadoc
  override fun onActive() {
    super.onActive()

    val lastTimeStamp = store.getLastTimeStamp()

    // No stored timestamp: set true.
    if (lastTimeStamp == 0L) {
      setValue(true)
      return
    }

    // Process with the active, based on the last timestamps
    var delta = (Date().time - lastTimeStamp) / 1000
    if (delta < timeoutSeconds) {
      // Cancel any earlier task before scheduling, so that only one pending post is left.
      pendingTask?.cancel(true)
      pendingTask = executor.schedule(
        { onTimerFired() },
        (timeoutSeconds - ((Date().time - lastTimeStamp) / 1000)),
        TimeUnit.SECONDS)
    } else {
      setValue(false)
    }
  }

  // Inherits Javadoc
  override fun onInactive() {
    super.onInactive()
    // Clearing the reference lets the next activation or reset schedule a fresh task.
    pendingTask?.cancel(true)
    pendingTask = null
  }

  /**
   * Allow a timeout reset post init.
   */
  fun resetTimeout(timeoutSeconds: Long) {
    // Store the current time as the last timestamp.
    store.setLastTimeStamp(Date().time)

    // Update the timeout.
    this.timeoutSeconds = timeoutSeconds
    // A reset replaces any pending task, so the full new timeout counts from this moment.
    pendingTask?.cancel(true)
    pendingTask = executor.schedule(
      { onTimerReset() },
      timeoutSeconds,
      TimeUnit.SECONDS)
  }
}
