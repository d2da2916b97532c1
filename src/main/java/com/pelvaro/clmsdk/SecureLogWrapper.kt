/*
 * Routes SDK logging to AppLogger: each static function passes its tag and message straight
 * through, and e is overloaded to also take a Throwable. JvmStatic lets Java call them without the
 * object instance, and Keep stops shrinking from removing them.
 */
package com.pelvaro.clmsdk

import android.annotation.SuppressLint
import androidx.annotation.Keep
import com.pelvaro.util.LogFacade as AppLogger

object SecureLogWrapper {
    @JvmStatic
    @Keep
    @SuppressLint("AndroidLogDetector")
    fun e(tag: String, message: String) {
        AppLogger.logError(tag, message)
    }

    @JvmStatic
    @Keep
    @SuppressLint("AndroidLogDetector")
    fun e(tag: String, msgFormat: String, exception: Throwable) {
        // msgFormat is forwarded unchanged; no formatting is done here.
        AppLogger.logThrowable(tag, msgFormat, exception)
    }

    @JvmStatic
    @Keep
    @SuppressLint("AndroidLogDetector")
    fun d(tag: String, message: String) {
        AppLogger.d(tag,message)
    }

    @JvmStatic
    @Keep
    @SuppressLint("AndroidLogDetector")
    fun i(tag: String, message: String) {
        AppLogger.i(tag, message)
    }

    @JvmStatic
    @Keep
    @SuppressLint("AndroidLogDetector")
    fun w(tag: String, message: String) {
        AppLogger.logWarning(tag, message)
    }
}
