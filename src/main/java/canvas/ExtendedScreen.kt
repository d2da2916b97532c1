package canvas

import app.session.input.InputEventListener
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingObserver

/**
 * The extended screen as the session connector holds it: the activity in the extended screen's
 * own process, or the virtual view that stands for it in the host process.
 */
interface ExtendedScreen : ResizingObserver {
    fun getScaleFactor(): Int

    /**
     * Where the extended screen's input goes; null while none is set up.
     */
    fun getSessionRenderer(): InputEventListener?

    fun redraw()

    fun destroy(isHostFinishing: Boolean)
}
