/*
 * Forwards every input callback to the client's HID dispatcher and passes the arguments through
 * unchanged. Each call reads client.hidDispatcher again rather than keeping it, so a dispatcher
 * the client installs later takes effect at once. The Boolean callbacks return whatever the
 * dispatcher returns, so the caller's handled-or-not result comes from the host side.
 */
package canvas

import app.session.input.InputEventListener
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenServiceClient

/**
 * Input of the extended screen process, sent to the host session through the client's current
 * HID dispatcher (a no-op one until the service is connected).
 */
class ExtendedScreenDelegate(private val client: ExtendedScreenServiceClient) : InputEventListener {
    /**
     * Reading the dispatcher through the client at each call means nothing here needs updating
     * when the service connects.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) = client.hidDispatcher.onWindowFocusChanged(hasFocus)

    override fun keyUp2(timestamp: Long, deviceId: Int, keyCode: Int, scanCode: Int, character: Int, modifiers: Int) =
        client.hidDispatcher.dispatchTouch(timestamp, deviceId, keyCode, scanCode, character, modifiers)

    override fun keyDown2(timestamp: Long, deviceId: Int, keyCode: Int, scanCode: Int, character: Int, modifiers: Int) =
        client.hidDispatcher.dispatchKey(timestamp, deviceId, keyCode, scanCode, character, modifiers)

    override fun keyPress2(timestamp: Long, deviceId: Int, character: Int, modifiers: Int) =
        client.hidDispatcher.dispatchMouseButton(timestamp, deviceId, character, modifiers)

    /**
     * The Boolean the dispatcher returns becomes this callback's result.
     */
    override fun mouseDown2(timestamp: Long, deviceId: Int, x: Float, y: Float, button: Int): Boolean =
        client.hidDispatcher.dispatchTouchPoint(timestamp, deviceId, x, y, button)

    override fun mouseUp2(timestamp: Long, deviceId: Int, x: Float, y: Float, button: Int): Boolean =
        client.hidDispatcher.dispatchHover(timestamp, deviceId, x, y, button)

    /**
     * Passes only the time and position, with no device ID or button.
     */
    override fun mouseMove(timestamp: Long, x: Float, y: Float): Boolean = client.hidDispatcher.isInside(timestamp, x, y)

    override fun mouseWheel(timestamp: Long, x: Float, y: Float, delta: Float) =
        client.hidDispatcher.dispatchMotion(timestamp, x, y, delta)

    /**
     * Passes the same time, position and delta as the wheel callback, but to a different
     * dispatcher method.
     */
    override fun trackballMove(timestamp: Long, x: Float, y: Float, delta: Float) =
        client.hidDispatcher.dispatchScroll(timestamp, x, y, delta)
}
