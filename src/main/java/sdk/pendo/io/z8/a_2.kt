/*
 * Shows a capture-failure dialog fragment, or turns the progress dialog that is showing into a
 * success screen. When c_2.h().g() yields no activity, b just clears the dialog fragment.
 * Otherwise the success switch runs on that activity's UI thread. The success screen closes
 * through clearDialogFragment, either after a delays of a milliseconds or when the success image's
 * parent is tapped.
 */
package sdk.pendo.io.z8

import android.os.Handler
import android.view.View
import android.widget.ImageView
import sdk.pendo.io.R
import sdk.pendo.io.h8.b_2
import sdk.pendo.io.n8.c_2
import sdk.pendo.io.views.listener.FloatingListenerButton

class a_2 {

    /**
     * Delay in milliseconds before the success dialog is cleared.
     */
    private val a: Int = 5000
    /**
     * Tag under which the failure fragment is shown.
     */
    private val b: String = "error"

    fun a() {
        FloatingListenerButton.clearDialogFragment()
        val fragment = sdk.pendo.io.h8.a_2.a(R.layout.pnd_capture_fail, R.id.imageViewFail)
        fragment.show(c_2.h()?.g()?.fragmentManager, b)
    }

    fun b() {
        // Read once here, before the null check; the same value is then used to post to the UI
        // thread.
        val activity = c_2.h().g()
        //in case if there is no activity captured - close progress dialog.
        if (activity == null) {
            FloatingListenerButton.clearDialogFragment()
            return
        }
        val progressDialog = FloatingListenerButton.getProgressDialog()
        // The progress dialog is fetched on the calling thread, and the layout change is applied
        // on the UI thread.
        activity?.runOnUiThread { a_2.a(progressDialog, this) }
    }


    companion object {
        // Switches the showing progress dialog to the success layout; it closes after the delay or on tap.
        private fun a(progress: b_2?, owner: a_2) {
            progress?.run {
                dialog?.run {
                    // Nothing is posted or shown if the dialog is not already showing.
                    if (this.isShowing) {
                        setContentView(R.layout.pnd_capture_successful)
                        // Handler() binds to the current thread's looper, which here is the UI
                        // thread because this runs inside runOnUiThread. With a equal to 5000, the
                        // clear fires 5 seconds later.
                        Handler().postDelayed({ a_2.c() }, owner.a.toLong())
                        with(findViewById<ImageView>(R.id.imageViewSuccess)) {
                            (parent as View).setOnClickListener { a_2.a(it) }
                        }
                        show()
                    }
                }
            }
        }

        private fun c() {
            FloatingListenerButton.clearDialogFragment()
        }

        /**
         * Whichever comes first, the tap or the delayed callback, clears the dialog fragment, and
         * the other still calls the same clear afterwards.
         */
        private fun a(view: View) {
            FloatingListenerButton.clearDialogFragment()
        }
    }

}
