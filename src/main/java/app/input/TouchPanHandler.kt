/*
 * Turns single-finger drags into absolute desktop mouse moves with an inertial fling. Each touch
 * sequence seeds offsetX and offsetY from the current cursor position, adds scaled finger deltas
 * on each move, clamps to the display view size and sends mouseMove to the input listener. When
 * the finger lifts, the VelocityTracker's velocity may start a ValueAnimator-driven fling. The
 * fling keeps moving and decaying the offsets until they slow below a threshold or hit an edge.
 * Gestures with more than one pointer are ignored until they end.
 */
package app.input

import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.MotionEvent
import android.view.VelocityTracker
import app.geometry.Point2
import app.session.input.InputEventListener
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer
import kotlin.math.hypot

/**
 * Bu handler, mobil dokunmuşları masaüstü işaretçiye çevirir.
 */

class TouchPanHandler(
    private val m_canvas: ViewportRenderer,
    private val m_hid: InputEventListener,
) {
    private val panState = Point2()
    private var velocityTracker: VelocityTracker? = null
    private var flingAnimator: ValueAnimator? = null

    private var offsetX = 0f
    private var offsetY = 0f

    private var velocityX = 0f
    private var velocityY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var flinging = false
    private var multiTouch = false
    private var downX = 0f
    private var downY = 0f

    companion object {
        val helper = FlingHelper()
        /**
         * Kept in the companion, so every handler shares this flag; FlingHelper only forwards to
         * it.
         */
        private var enabled: Boolean = true
        // Ölçek: dokunmatik ekran piksel → masaüstü piksel dönüşümü
        private const val TOUCH_SCALE     = 0.6f
        // Fırlatma sönümleme çarpanı
        private const val FLING_DECAY      = 0.90f
        // Hız eşiği: altına düşerse durdur (px/s)
        private const val FLING_MIN_SPEED  = 300f
        // Fırlatma için minimum başlangıç hızı (px/s) — eşiği aşarsa başlar
        private const val FLING_START_MIN  = 600f
        // Fırlatma hız çarpanı
        private const val FLING_VEL_SCALE  = 1.2f
        // Fırlatma hızı için katsayı
        private const val FLING_VEL_FACTOR = 0.3f

        public fun isEnabled(): Boolean = enabled
        public fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        @JvmStatic
        public fun isGestureEnabled(): Boolean = helper.isEnabled()
        @JvmStatic
        public fun setGestureEnabled(enabled: Boolean) = helper.setEnabled(enabled)
    }

    class FlingHelper internal constructor() {
        fun isEnabled() = TouchPanHandler.isEnabled()
        fun setEnabled(enabled: Boolean) { TouchPanHandler.setEnabled(enabled)}
    }


    // region Velocity tracking

    private fun computeFlingVelocity(ev: MotionEvent) : Unit
    {
        velocityTracker?.let {
            it.computeCurrentVelocity(1000)
            val vx = it.xVelocity * FLING_VEL_SCALE
            val vy = it.yVelocity * FLING_VEL_SCALE
            val speed = hypot(vx, vy)
            // The start test uses the scaled speed before FLING_VEL_FACTOR is applied. For
            // example, a raw 1000 px/s in x gives vx 1200, which is above 600, so velocityX
            // becomes 360.
            if (speed > FLING_START_MIN)
            {
                velocityX = vx * FLING_VEL_FACTOR
                velocityY = vy * FLING_VEL_FACTOR
                startFling()
            }
        }
    }

    private fun trackMovement(ev: MotionEvent)
    {
        // Clears an existing tracker so each gesture starts with no history, or obtains a new one
        // on the first gesture.
        velocityTracker?.let { it.clear() } ?:run { velocityTracker = VelocityTracker.obtain() }
        velocityTracker?.addMovement(ev)
    }

    private fun releaseVelocityTracker() {
        // Recycles the tracker back to the pool and drops the reference, so trackMovement obtains
        // a new one next time.
        velocityTracker?.let { it.recycle()}
        velocityTracker = null
    }

    // endregion

    // region Fling animation

     fun startFling() {

        flingAnimator?.cancel()
        flinging = true
        var lastTime = System.currentTimeMillis()

        flingAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The duration is effectively endless, so the animator acts as a per-frame ticker and
            // the fling ends only through stopFling.
            duration = Long.MAX_VALUE
            addUpdateListener {
                updateFling(lastTime)
            }
            start()
        }
    }

     fun updateFling(lastTime: Long) {
        val now = System.currentTimeMillis()
        // dt is the seconds elapsed since lastTime, which turns the px/s velocity into a pixel
        // step.
        val dt = (now - lastTime) / 1000f

        offsetX += velocityX * dt
        offsetY += velocityY * dt
        clampOffsets()
        notifyPosition(SystemClock.uptimeMillis())

        velocityX *= FLING_DECAY
        velocityY *= FLING_DECAY

        val speed = Math.hypot(velocityX.toDouble(), velocityY.toDouble()).toFloat()
        // Velocity decays by 0.9 per frame. Starting at 360 it becomes 324 and then 291.6, which
        // is under 300, so that frame stops the fling.
        if (speed < FLING_MIN_SPEED) {
            stopFling()
        }
    }

    private fun stopFling() {
        flingAnimator?.cancel()
        flinging = false
        velocityX = 0f
        velocityY = 0f
    }

    // endregion

    // region Position helpers

    private fun notifyPosition(time: Long) {
        m_hid.mouseMove(time, offsetX, offsetY)
    }

     fun clampOffsets() {
        val viewport = m_canvas.getViewportInfo2()
        val displayViewSize = viewport.getDisplayViewSize()
        val width = displayViewSize.x
        val height = displayViewSize.y
        var clamped = false
        // Keeps the pointer within 0..width and 0..height of the display view. Reaching an edge
        // during a fling also ends the fling.
        if (offsetX < 0f) {
            offsetX = 0f
            clamped = true
        } else if (offsetX > width) {
            offsetX = width.toFloat()
            clamped = true
        }
        if (offsetY < 0f) {
            offsetY = 0f
            clamped = true
        } else if (offsetY > height) {
            offsetY = height.toFloat()
            clamped = true
        }
        if (clamped && flinging) {
            velocityX = 0f
            velocityY = 0f
            stopFling()
        }
    }

    // endregion

    // region Touch event handling



    fun onTouchEvent(ev: MotionEvent): Boolean {
        // Any event with a second pointer marks the gesture as multi-touch. Later single-pointer
        // events are ignored until ACTION_UP or ACTION_CANCEL clears the flag.
        if (ev.pointerCount > 1) {
            multiTouch = true
            return false
        }

        if (multiTouch) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                multiTouch = false
            }
            return false
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // panState is handed to the cursor, and its x and y then become the starting
                // offsets, so the drag continues from where the pointer already is. Any running
                // fling is stopped.
                m_canvas.getCursor().onCursorChanged(panState)
                offsetX = panState.x.toFloat()
                offsetY = panState.y.toFloat()
                trackMovement(ev)
                stopFling()
                lastX = ev.x
                lastY = ev.y
                downX = ev.x
                downY = ev.y
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                val cx = ev.x
                val cy = ev.y
                // Finger motion is scaled by 0.6 and doubled once the finger is more than 200 px
                // from the down point. A 10 px step gives 6 px near the start and 12 px further
                // out.
                var dx = (cx - lastX) * TOUCH_SCALE
                var dy = (cy - lastY) * TOUCH_SCALE

                val dist = hypot(cx - downX, cy - downY)
                if (dist > 200f) {
                    dx *= 2f
                    dy *= 2f
                }

                offsetX += dx
                offsetY += dy
                clampOffsets()
                notifyPosition(ev.eventTime)
                lastX = cx
                lastY = cy
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Velocity must be read before the tracker is released, because
                // releaseVelocityTracker recycles it.
                computeFlingVelocity(ev)
                releaseVelocityTracker()
                return true
            }
        }

        return false
    }

    // endregion
}
