/*
 * Turns gestures from the multi-finger detector into cursor moves, scrolling and feedback views. A
 * single-finger down shows a drag animation centred on the touch, a show-press places the cursor
 * and shows the overlay, and down, scroll and single-tap-up hide the overlay again. Flings go to
 * the fling handler, and scrolls go to the scroll handler only for the sentinel empty event.
 * Two-finger taps compute a cursor position from both fingers while the pointer view is hidden,
 * and a downward two-finger swipe disconnects the hub lock. Return values tell the detector
 * whether each gesture was consumed.
 */
package com.pelvaro.hdx.client.gui;

import app.input.InputListener;

import viewport2.FlingHandler;
import viewport2.ScrollHandler;

import hub.LockManager;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.pelvaro.hdx.client.gui.sessionUiConnection.CursorPositionListener;
import com.pelvaro.hdx.client.util.IntValue;

public class TouchGestureListener implements CustomGestureDetector.MultiFingerGestureListener {
    private final View pointerView;
    private final View overlayView;

    /**
     * The int used as the upper bound for the computed x position of a two-finger tap.
     */
    private final IntValue screenSize;
    private final View dragView;
    private final Animation dragAnimation;
    private final CursorPositionListener cursorController;
    private final FlingHandler flingHandler;
    private final ScrollHandler scrollHandler;

    public TouchGestureListener(FlingHandler flingHandler, ScrollHandler inputEventSender, CursorPositionListener cursorController, View pointerView, View overlay, View mDragImage, Animation dragAnim, IntValue screenSize) {
        this.flingHandler = flingHandler;
        this.scrollHandler = inputEventSender;
        this.cursorController = cursorController;
        this.pointerView = pointerView;
        this.overlayView = overlay;
        this.dragView = mDragImage;
        this.dragAnimation = dragAnim;
        this.screenSize = screenSize;
    }

    @Override
    public boolean onTwoFingerScroll2(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1, MotionEvent e2, float distanceY) {
        return false;
    }

    @Override
    public boolean onTwoFingerSwipeSimple(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1, MotionEvent e2, float start_x, float start_y, float vel_x, float vel_y) {
        if (direction == CustomGestureDetector.MultiFingerGestureDirection.DOWN) {
            // A downward two-finger swipe stops casting to the hub screen, but the event is still
            // reported as unconsumed.
            LockManager.hubLock.disconnect();
        }
        return false;
    }

    @Override
    public boolean onTwoFingerSwipe2(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1_first, MotionEvent e1_last, float start_x, float start_y, float dur_x, float dur_y, float vel_x, float vel_y) {
        return false;
    }

    @Override
    public boolean onThreeFingerTap2(MotionEvent e1) {
        // Three-finger taps are consumed with no action.
        return true;
    }

    @Override
    public boolean onTwoFingerTap2(MotionEvent e1) {
        // The cursor is positioned only while the pointer view isn't shown, but the tap is
        // consumed either way.
        if (pointerView.getVisibility() != View.VISIBLE) {
            float x1 = e1.getX(0);
            float y1 = e1.getY(0);

            float x2 = e1.getX(1);
            float y2 = e1.getY(1);

            double dis = Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));

            // Angle from the slope between the fingers. Equal x values divide by zero in float
            // arithmetic, giving an infinite slope and an angle of ±π/2 rather than an exception.
            double angle = Math.atan((y2 - y1) / (x2 - x1));

            // Fingers at (100, 200) and (300, 200) give dis 200 and angle 0, so xAdjust is 0 and
            // yAdjust 200, and the cursor goes to (200, 0) once y is clamped at 0. Fingers at
            // (100, 100) and (100, 300) give angle π/2, so on a wide enough screen the cursor goes
            // to (300, 200).
            double xAdjust = dis * Math.sin(angle);
            double yAdjust = dis * Math.cos(angle);

            // x is clamped to [0, screenSize - 13], while y is clamped only from below at 0.
            int display_x = (int) Math.max(Math.min(((x2 + x1) / 2 + xAdjust), screenSize.getAsInt() - 13), 0);
            int display_y = (int) Math.max(((y2 + y1) / 2 - yAdjust), 0);
            cursorController.onCursorPosition(display_x, display_y);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (overlayView.getVisibility() != View.GONE) {
            overlayView.setVisibility(View.GONE);
        }

        // The cast requires the drag view to sit in a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dragView.getLayoutParams();

        int x = (int) e.getX();
        int y = (int) e.getY();

        // Margins are placed around the touch point, so a 40-px-wide view touched at x 300 gets
        // left margin 280 and right margin 320.
        lp.leftMargin = x - (lp.width / 2);
        lp.rightMargin = x + (lp.width / 2);
        lp.topMargin = y - (lp.height / 2);
        lp.bottomMargin = y + (lp.height / 2);
        dragView.requestLayout();

        // The drag animation restarts on every down.
        dragView.startAnimation(dragAnimation);

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only the first event of the fling and the velocities are passed on.
        return flingHandler.onFling(e1, velocityX, velocityY);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (overlayView.getVisibility() != View.GONE) {
            overlayView.setVisibility(View.GONE);
        }

        // Scrolling is forwarded only when e2 is the shared empty-event sentinel, compared by
        // reference. Scrolls with a real second event only hide the overlay.
        if (e2 == InputListener.EMPTY_MOTION_EVENT) {
            scrollHandler.scroll(distanceX, distanceY);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Moves the cursor to the press point only while the pointer view is hidden. The overlay
        // is shown either way and stays until the next down, scroll or single tap up.
        if (pointerView.getVisibility() != View.VISIBLE) {
            cursorController.onCursorPosition((int) e.getX(), (int) e.getY());
        }
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (overlayView.getVisibility() != View.GONE) {
            overlayView.setVisibility(View.GONE);
        }

        return true;
    }

}
