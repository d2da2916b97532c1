/*
 * Tracks one two-finger gesture in its fields. A second finger going down records its position and
 * time, and a move past the touch slop on either axis marks the gesture as moved. A finger lifting
 * clicks menuButton when nothing moved and the lift came within the double-tap timeout.
 */
package com.pelvaro.hdx.client.accessibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * With touch exploration on, a short two-finger tap on the session opens its menu: the tap
 * clicks the given menu button.
 */
public class TwoFingerGestureDetector {

    private final int touchSlop;

    private final int tapTimeout;

    private long downTime;

    private float startX;

    private float startY;

    private boolean moved;

    public TwoFingerGestureDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    public boolean onTouchEvent(View menuButton, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                downTime = event.getEventTime();
                // Index 1 is the second pointer in the event; its start point is what later moves
                // are measured from.
                startX = event.getX(1);
                startY = event.getY(1);
                moved = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Measures the last pointer index, and |= keeps moved true once any move has
                // exceeded the slop.
                moved |= Math.abs(event.getX(event.getPointerCount() - 1) - startX) > touchSlop
                        || Math.abs(event.getY(event.getPointerCount() - 1) - startY) > touchSlop;
                return false;
            case MotionEvent.ACTION_POINTER_UP:
                // If the timeout were 300 ms, a lift 250 ms after the second finger went down
                // clicks the button and returns performClick's result.
                if (!moved && event.getEventTime() - downTime <= tapTimeout && menuButton != null) {
                    return menuButton.performClick();
                }
                return false;
            default:
                return false;
        }
    }
}
