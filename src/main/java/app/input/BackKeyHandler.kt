/*
 * Forwards back-key presses to a single registered KeyEventSource.
 */
package app.input

import android.view.KeyEvent
import app.keyevents.KeyEventSource

class BackKeyHandler: KeyDispatcher {

    private var mOnBackPressEvent: KeyEventSource? = null

    /** Register to listen for back button down events  */
    override fun setListener(focusEvent: KeyEventSource) {
        mOnBackPressEvent = focusEvent
    }

    override fun dispatchKeyEvent(event: KeyEvent) {
        // Only ACTION_DOWN with KEYCODE_BACK fires the listener, and it fires on every such event,
        // including key repeats. Nothing happens if no listener is set.
        when (event.action) {
            KeyEvent.ACTION_DOWN-> when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {mOnBackPressEvent?.onEvent()}
            else -> {}
            }
            KeyEvent.ACTION_UP -> {}
        }
    }
}
