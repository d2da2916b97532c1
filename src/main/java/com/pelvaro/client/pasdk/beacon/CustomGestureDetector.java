package com.pelvaro.client.pasdk.beacon;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * A CustomGestureDetector inspects the MotionEvents it receives and
 * dispatches touch-related gestures to the given OnGestureListener.
 */
public class CustomGestureDetector {

    private final OnGestureListener listener;
    private final boolean trackVelocity;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private MotionEventState gestureState;
    private MotionEvent previousEvent;
    private VelocityTracker velocityTracker;

    /**
     * Creates a GestureDetector with the supplied listener.
     *
     * @param listener The listener invoked for all the callbacks, this must
     *                 not be null.
     * @param context  the application context
     * @throws NullPointerException if {@code listener} is null.
     */
    public CustomGestureDetector(Context context, OnGestureListener listener, boolean enforceVelocityTracking) {
        // Fails fast on a null listener so callbacks never have to check it.
        if (listener != null) {
            this.listener = listener;
            trackVelocity = enforceVelocityTracking;
            ViewConfiguration configuration = ViewConfiguration.get(context);
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
            gestureState = MotionEventState.Idle;
            return;
        }
        throw new NullPointerException("OnGestureListener must not be null");
    }

    /**
     * Vertical direction is checked before horizontal, so a diagonal two-finger swipe with both
     * fingers moving up and right reports UP. Fingers moving in opposite directions on both axes
     * give NONE.
     */
    private static MultiFingerGestureDirection getSwipeDirection(float firstFingerVelocityX, float firstFingerVelocityY, float secondFingerVelocityX, float secondFingerVelocityY) {

        // assume for our purpose that we don't need the exact angle of the fling,
        // but the overall direction
        if (firstFingerVelocityY < 0 && secondFingerVelocityY < 0) {
            return MultiFingerGestureDirection.UP;
        }

        if (firstFingerVelocityY > 0 && secondFingerVelocityY > 0) {
            return MultiFingerGestureDirection.DOWN;
        }

        if (firstFingerVelocityX < 0 && secondFingerVelocityX < 0) {
            return MultiFingerGestureDirection.LEFT;
        }

        if (firstFingerVelocityX > 0 && secondFingerVelocityX > 0) {
            return MultiFingerGestureDirection.RIGHT;
        }

        return MultiFingerGestureDirection.NONE;
    }

    /**
     * Analyzes the given motion event and if applicable, triggers the
     * appropriate callbacks on the MotionEvent.
     *
     * @return true if the {@link OnGestureListener} consumed any of event,
     * false otherwise
     * @throws NullPointerException if {@code ev} is null.
     */
    private boolean handlePointerEvent(MotionEvent ev) {
        boolean result = false;

        // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // this is the event that we are looking for
                gestureState = MotionEventState.TwoPointersDown;
                // Keeps a copy of the event that started the two-finger gesture; it is later
                // passed to the listener as the earlier event.
                previousEvent = MotionEvent.obtain(ev);
            break;

            case MotionEvent.ACTION_MOVE:
                if (gestureState == MotionEventState.TwoPointersDown || gestureState == MotionEventState.TwoPointersMove) {
                    // consecutive move events, make sure to hold a reference to the last, in case it is the last
                    previousEvent = MotionEvent.obtain(ev);
                }

                // Any move with two pointers sets the state, even when no POINTER_DOWN was seen,
                // so a later POINTER_UP can still report a fling.
                gestureState = MotionEventState.TwoPointersMove;
            break;

            case MotionEvent.ACTION_POINTER_UP:
                if (gestureState == MotionEventState.TwoPointersDown || gestureState == MotionEventState.TwoPointersMove) {
                    // velocityTracker is non-null here because onTouchEvent creates it before
                    // calling this method.
                    VelocityTracker velocityTracker = this.velocityTracker;
                    // 1000 gives velocities in pixels per second, capped at the system maximum
                    // fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // Indices 0 and 1 are pointer indices in the tracker, so only the first two
                    // fingers are measured.
                    float firstFingerXVelocity = velocityTracker.getXVelocity(0);
                    float firstFingerYVelocity = velocityTracker.getYVelocity(0);
                    float secondFingerXVelocity = velocityTracker.getXVelocity(1);
                    float secondFingerYVelocity = velocityTracker.getYVelocity(1);

                    // if any of the velocities is large enough, report the fling gesture
                    if (Math.abs(firstFingerYVelocity) > minFlingVelocity
                            || Math.abs(firstFingerXVelocity) > minFlingVelocity
                            && Math.abs(secondFingerYVelocity) > minFlingVelocity
                            || Math.abs(secondFingerXVelocity) > minFlingVelocity) {
                            result = listener.onMultiFingerGesture(
                                    getSwipeDirection(firstFingerXVelocity, firstFingerYVelocity, secondFingerXVelocity, secondFingerYVelocity),
                                    previousEvent,
                                    ev,
                                    firstFingerXVelocity,
                                    firstFingerYVelocity,
                                    secondFingerXVelocity,
                                    secondFingerYVelocity);
                    }
                }

                // Every POINTER_UP ends the gesture, so a further move starts tracking again in
                // TwoPointersMove.
                gestureState = MotionEventState.TwoPointersUp;
                break;
        }

        return result;

    }

    /**
     * Accepts MotionEvents and dispatches events to a {@link OnGestureListener}
     * when appropriate.
     * <p/>
     * <p>Applications should pass a complete and consistent event stream to this
     * method. A complete and consistent event stream involves all MotionEvents
     * from the initial ACTION_DOWN to the final ACTION_UP or ACTION_CANCEL.</p>
     *
     * @param event The event to process
     * @return true if a two finger gesture was reported and consumed by the listener.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Without velocity tracking no gesture is ever reported; only the last ACTION_DOWN is
        // copied.
        if (!trackVelocity) {
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    previousEvent = MotionEvent.obtain(event);
                    break;
            }

            return false;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);

        // Only events with exactly two pointers reach the gesture logic; all events are still fed
        // to the tracker.
        return event.getPointerCount() == 2 && handlePointerEvent(event);
    }


    /**
     * An enum used to indicate the swipe direction.
     */
    enum MultiFingerGestureDirection {
        /**  Indicates no movement */
        NONE,

        /**  Indicates vertical down movement */
        DOWN,

        /**  Indicates vertical upwards movement */
        UP,

        /**  Indicates horizontal left movement */
        LEFT,

        /**  Indicates horizontal right movement */
        RIGHT
    }

    /**
     * Only Idle and the TwoPointers states are set in this class.
     */
    private enum MotionEventState {
        /**
         * Most idle state for this motion event, there is not previous event.
         */
        Idle,

        OnePointerDown,

        OnePointerMove,

        OnePointerUp,

        /**
         * A second pointer went down.
         */
        TwoPointersDown,

        TwoPointersMove,

        TwoPointersUp,

        ThreePointersDown,

        ThreePointersMove,

        ThreePointersUP,


    }


    /**
     * Returning true from the callback makes onTouchEvent report the event as consumed.
     */
    interface OnGestureListener {
        boolean onMultiFingerGesture(MultiFingerGestureDirection direction,
                                     MotionEvent previousEvent1, MotionEvent currentEvent1,
                                     float firstFingerVelocityX, float firstFingerVelocityY,
                                     float secondFingerVelocityX, float secondFingerVelocityY);
    }
}
