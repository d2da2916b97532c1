/*
 * Shows a progress bar while the shared RootDetector's root state is still empty, then either
 * shows the detector's blocking dialog when the device is reported rooted or closes itself
 * otherwise. onCreate must bind the layout and progress bar before collection starts, because
 * handleState touches the progress bar on the first state it receives. Any state other than Empty
 * or Success also closes the screen.
 */
package com.pelvaro.common.uihdx.root_detection

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pelvaro.common.uihdx.util.ResourceState
import kotlinx.coroutines.launch
import settings.LayoutIds
import settings.RadioIds

class RootedDeviceActivity : AppCompatActivity() {
    private lateinit var rootDetector: RootDetector
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_rooted_device)
        progressBar = requireViewById(RadioIds.progress_bar)
        rootDetector = RootDetector.getInstance(this)
        listenToRootDetector()
    }

    /**
     * The empty body stops the system back action from closing this screen, so within this class
     * it closes only through finish() in handleState.
     */
    override fun onBackPressed() {
        // Do nothing
    }

    private fun listenToRootDetector() {
        // Collection runs in lifecycleScope, so it is cancelled when the activity is destroyed and
        // no later state reaches a dead screen.
        lifecycleScope.launch {
            rootDetector.rootState.collect {
                handleState(it)
            }
        }
    }

    private suspend fun handleState(state: ResourceState<Boolean>) {
        when (state) {
            is ResourceState.Empty -> progressBar.visibility = View.VISIBLE

            is ResourceState.Success -> {
                progressBar.visibility = View.GONE
                // Comparing with true treats a null result the same as false, so both close the
                // screen.
                if (state.data == true) {
                    rootDetector.showBlockingDialog(this)
                } else {
                    finish()
                }
            }

            /**
             * For any other state just call finish
             */
            else -> finish()
        }
    }
}
