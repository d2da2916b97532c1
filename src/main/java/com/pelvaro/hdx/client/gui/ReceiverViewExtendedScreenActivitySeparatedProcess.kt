/*
 * Runs the same extended screen activity and adds info logs after onCreate, onDestroy and
 * onRestart, using a TAG equal to the parent's.
 */
package com.pelvaro.hdx.client.gui

import android.os.Bundle
import com.pelvaro.util.LogFacade

class ReceiverViewExtendedScreenActivitySeparatedProcess : ReceiverViewExtendedScreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogFacade.logger.info(Companion.TAG, "onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        LogFacade.logger.info(Companion.TAG, "onDestroy()")
    }

    override fun onRestart() {
        super.onRestart()
        LogFacade.logger.info(Companion.TAG, "onRestart()")
    }

    companion object {
        private const val TAG = "ReceiverViewExtendedScreenActivity"
    }
}
