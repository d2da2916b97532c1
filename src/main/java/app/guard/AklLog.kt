/*
 * Writes messages to the Android info log under the fixed tag "AKLUtil".
 */
package app.guard

import android.util.Log

object AklLog {
    fun logMessage(message: String) {
        Log.i("AKLUtil", message)
    }
}
