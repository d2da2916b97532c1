package com.pelvaro.client.Receiver.calraNia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvaro.client.Receiver.util.AppLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Controls the close button: hidden on request and shown again after 30 seconds or on cancel.
 */
class CalraNiaViewModel : ViewModel() {

    companion object

    private val logTag = "CalraNiaViewModel"
    private val closeButtonState =  MutableStateFlow(true)
    private var hideTimerJob: Job? = null
    val closeButtonStateFlow: StateFlow<Boolean> = closeButtonState

     /**
      * Each call restarts the 30 second countdown, so repeated calls keep the button hidden.
      */
     fun hideCloseButtonWithTimer() {
        // Close button state is set to false indicating close button is hidden
        if(closeButtonState.value)
        {
            closeButtonState.value = false
        }

        // Cancel any existing timer
        hideTimerJob?.cancel()

        // Start a new timer to show close button after the timeout
        hideTimerJob = viewModelScope.launch {
            AppLogger.error(logTag, "Starting close button timer for 30000 ms")
            delay(30000L)
            AppLogger.error(logTag, "Close button timer elapsed, showing close button")
            closeButtonState.value = true
        }
    }

    /**
     * Shows the button immediately and stops any pending timer.
     */
    fun cancelCloseButtonTimer() {
        hideTimerJob?.cancel()
        closeButtonState.value = true
    }
}
