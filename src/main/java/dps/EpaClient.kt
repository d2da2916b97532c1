/*
 * Forwards calls to AndroidEPA, registering a DpsAppInterface callback before the first startEpa
 * in the process and passing the URL as a string.
 */
package dps

import android.net.Uri
import androidEPA.AndroidEPA

class EpaClient {
    fun getTapResults2(): String {
        return AndroidEPA.getTapResults() }

    fun startEpa(dpsUrl : Uri) : Long {
        CallbackHolder.ensureCallback()
        return AndroidEPA.startEPA(dpsUrl.toString())
    }

    private object CallbackHolder {
        private var callbackSet = false
        fun ensureCallback() {
            // The flag sits in a shared object, so later EpaClient instances skip registering
            // again.
            if (!callbackSet) {
                AndroidEPA.setAppCallback(DpsAppInterface())
                callbackSet = true
            }
        }
    }
}
