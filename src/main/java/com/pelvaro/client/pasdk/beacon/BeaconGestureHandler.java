/*
 * Turns touch input into a way to end the current hub session. The constructor checks whether the
 * device reports distinct multi-touch and passes that flag, with a listener, to a
 * CustomGestureDetector. handleTouchEvent forwards each MotionEvent to that detector. When the
 * detector reports a downward multi-finger gesture while the BeaconRanger has a launched session,
 * the listener force-closes that session.
 */
package com.pelvaro.client.pasdk.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MotionEvent;

public class BeaconGestureHandler {
    private static final String TAG = "BeaconRanger";
    private final CustomGestureDetector gestureDetector;
    private final BeaconRanger beaconRanger;

    /**
     * Field initializers run before the constructor body, so gestureListener is already assigned
     * when it is handed to the detector below.
     */
    public BeaconGestureHandler(Context context, BeaconRanger beaconRanger) {
        this.beaconRanger = beaconRanger;
        final PackageManager pm = context.getPackageManager();
        boolean isMultiTouchSupported = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        Log.i(TAG, "multi touch supported?:" + isMultiTouchSupported);

        // Create a custom gesture detector
        gestureDetector = new CustomGestureDetector(context, gestureListener, isMultiTouchSupported);
    }

    /**
     * Handle touch screen motion events
     */
    public boolean handleTouchEvent(MotionEvent event) {
        // Returns the detector's verdict, so the caller learns whether the event was consumed by a
        // recognised gesture.
        return gestureDetector.onTouchEvent(event);
    }

    // Simple 2 fingers swipe down gesture.
    private final CustomGestureDetector.OnGestureListener gestureListener = new CustomGestureDetector.OnGestureListener() {
        @Override
        public boolean onMultiFingerGesture(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1, MotionEvent e2, float v0, float v1, float v2, float v3) {
            Log.i(TAG, "onTwoFingerSwipe.velocityX0=" + v0 + ";velocityY0=" + v1
                    + ";velocityX1=" + v2 + ";velocityY1=" + v3
                    + ";direction=" + direction);

            // Any other direction, or a down swipe with no launched session, returns false so the
            // event is not reported as consumed; true passes the force flag so the session stops
            // without waiting.
            if (direction == CustomGestureDetector.MultiFingerGestureDirection.DOWN && beaconRanger.hasActiveSession()) {
                Log.i(TAG, "correct gesture to close session.");
                beaconRanger.closeSession(true);
                return true;
            }
            return false;
        }
    };
}
