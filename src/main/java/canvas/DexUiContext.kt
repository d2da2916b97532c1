package canvas

import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.hdx.client.gui.CustomGestureDetector
import com.pelvaro.hdx.client.gui.sessionUiConnection.BaseUIContext

/**
 * UI state of the extended screen activity: its viewport, the input connection of its view and,
 * on DeX, the system-key bypass, which is on only while the activity is in front.
 */
class DexUiContext : BaseUIContext() {
    /**
     * The extended screen has no gestures of its own: every gesture is left unhandled, so the
     * event mapper treats it as plain input.
     */
    fun createGestureListener(): CustomGestureDetector.MultiFingerGestureListener =
        object : CustomGestureDetector.MultiFingerGestureListener {
            override fun onTwoFingerTap2(event: MotionEvent) = false
            override fun onTwoFingerSwipe2(direction: CustomGestureDetector.MultiFingerGestureDirection, downEvent: MotionEvent,
                upEvent: MotionEvent, xVelocityOne: Float, yVelocityOne: Float, xVelocityTwo: Float, yVelocityTwo: Float,
                xVelocityThree: Float, yVelocityThree: Float) = false
            override fun onTwoFingerSwipeSimple(direction: CustomGestureDetector.MultiFingerGestureDirection, downEvent: MotionEvent,
                upEvent: MotionEvent, xVelocityOne: Float, yVelocityOne: Float, xVelocityTwo: Float, yVelocityTwo: Float) = false
            override fun onThreeFingerTap2(event: MotionEvent) = false
            override fun onTwoFingerScroll2(direction: CustomGestureDetector.MultiFingerGestureDirection, downEvent: MotionEvent,
                moveEvent: MotionEvent, lastScrollDistance: Float) = false
            override fun onDown(e: MotionEvent) = false
            override fun onShowPress(e: MotionEvent) {}
            override fun onSingleTapUp(e: MotionEvent) = false
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = false
            override fun onLongPress(e: MotionEvent) {}
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) = false
        }

    /**
     * Back and Ctrl+Alt+Backspace are swallowed: the extended screen is closed by its host only.
     */
    fun createKeyListener(): View.OnKeyListener = createKeyListener({}, {})

    fun onConfigurationChanged(activity: AppCompatActivity, newConfig: Configuration) {
        setConfiguration(newConfig)
        initDexHelper(activity, newConfig)
    }

    fun onResume(activity: AppCompatActivity) {
        setConfiguration(activity.resources.configuration)
        onActivityResumed(activity, activity.resources.configuration)
        dexHelper?.enable()
    }

    fun onPause() {
        disableDexSystemKeys(configuration2)
    }
}
