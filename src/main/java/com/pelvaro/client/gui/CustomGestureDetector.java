package com.pelvaro.client.gui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.pelvaro.client.TraceLogger;

/**
 *
 * This is a specialized gesture detector that supports one, two, and three finger gestures using the following
 * descriptive structure of Android touch events:
 *
 * One finger:
 *     ACTION_DOWN               - Start condition
 *     ACTION_POINTER_DOWN <n>   - With n = 1; Common action
 *     ACTION_UP <m>             - With m = 1; Common action
 *     ACTION_POINTER_UP <m>     - With m = 1; Common action
 *
 * Two Fingers:
 *     ACTION_DOWN
 *     ACTION_POINTER_DOWN <n>   - With n = 1; Start condition
 *     ACTION_UP <m>             - With m = 0 or 1 (just depends on which one is released); Common action
 *     ACTION_POINTER_UP <m>     - With m = 0 or 1; Common action
 *
 * Three Fingers:
 *     ACTION_DOWN
 *     ACTION_POINTER_DOWN <n>  - with n = 1; As the second finger goes down, this might be a start condition, *unless*...
 *     ACTION_POINTER_DOWN <n>  - with n = 2; The third finger going down is a more reliable start condition, and is
 *                                the only way to be really sure. Running a timer in the class below should take care
 *                                of the one or two finger cases.
 *     ACTION_UP <m>            - with m = 0, 1, or 2
 *     ACTION_POINTER_UP <m>    - with m = 0, 1, or 2
 */
public class CustomGestureDetector extends GestureDetector {
	// A listener for detecting single-finger, two-finger, and three-finger gestures.
	public static interface MultiFingerGestureListener extends OnGestureListener
	{
		public  boolean onSingleTouch(MotionEvent event1);
		public  boolean onTwoPointerGesture(MultiFingerGestureDirection dir, MotionEvent event1, MotionEvent event2, float dist);
		public  boolean onTwoPointerFling (MultiFingerGestureDirection dir, MotionEvent event1, MotionEvent event2, float delta,float velocityY,float dist,float yy);
		public  boolean onThreePointerFling (MultiFingerGestureDirection dir, MotionEvent event0, MotionEvent event1, float x0, float y0, float x1, float y1, float x2, float y2);
		public  boolean onThreePointerTouch(MotionEvent event1);
	}

	// Default scale gesture listener.
	public static final ScaleGestureDetector.OnScaleGestureListener scaleListener = new DefaultScaleGestureListener();

    private final MultiFingerGestureListener listener;
    private MotionEvent downEvent;
    private MotionEvent lastEvent;
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
	private long gestureStartTime;
	private boolean directionValid;
	private float directionDelta;
    private final boolean useVelocityTracking;

	/**
	 * Long press is turned off so a held finger never turns into a long-press callback; listener
	 * must not be null.
	 */
	public CustomGestureDetector(final Context context, final MultiFingerGestureListener listener, boolean useVelocityTracking) {
		super(context, listener);

        if (listener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }

        this.listener = listener;
        this.useVelocityTracking = useVelocityTracking;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchState = MotionEventState.Idle;
		setIsLongpressEnabled(false);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
        // Without velocity tracking every event goes straight to the platform detector and only
        // the down event is recorded.
        if (!useVelocityTracking) {
            // Remember the down event.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
                    downEvent = MotionEvent.obtain(event);
            return super.onTouchEvent(event);
        }

		// The tracker is created lazily and dropped after a three-finger lift, so a later gesture
		// gets a fresh one here.
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		// Events with four or more pointers are not handled and report false.
		switch (event.getPointerCount()) {
			case 1:
				return handleSinglePointer(event);
			case 2:
				return handleTwoPointers(event);
			case 3:
				return handleThreePointers(event);
			default:
				return false;
		}
	}

		// Define some constants to track the event tracking state.
	private enum MotionEventState {
		Idle, OnePointerDown, OnePointerMove, OnePointerUp, TwoPointersDown, TwoPointersMove, TwoPointersUp,
		ThreePointersDown, ThreePointersMove, ThreePointersUP
	}
	private MotionEventState touchState;

	// Handles single-finger events.
	private boolean handleSinglePointer(final MotionEvent event) {
		boolean result = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
                // Remember the down event.
				downEvent = MotionEvent.obtain(event);
				touchState = MotionEventState.OnePointerDown;
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
                // Moves and lifts reach the platform detector only while the gesture started as
                // one finger, so a finger left over from a multi-finger gesture gives no taps or
                // scrolls.
                final boolean isOnePointer = touchState == MotionEventState.OnePointerDown ||
                                             touchState == MotionEventState.OnePointerMove;
				if (isOnePointer) result = super.onTouchEvent(event);
				// Compared against the whole action, not the masked one, so only a single-pointer
				// up returns to Idle.
				touchState = event.getAction() == MotionEvent.ACTION_UP
                           ? MotionEventState.Idle
                           : MotionEventState.OnePointerMove;
				break;
		}
		return result;
	}

	private boolean handleTwoPointers(final MotionEvent event) {
        boolean result = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // The second finger going down starts a two-finger gesture; its time is kept to tell a
            // quick tap from a fling at lift.
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchState = MotionEventState.TwoPointersDown;
                gestureStartTime = event.getEventTime();
                downEvent = MotionEvent.obtain(event);
                lastEvent = MotionEvent.obtain(event);
                directionValid = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                result = true;
                if (touchState == MotionEventState.TwoPointersDown || touchState == MotionEventState.TwoPointersMove) {
                    final VelocityTracker vt = velocityTracker;
                    // Velocities are in pixels per second (units of 1000 ms), capped at the
                    // platform maximum fling velocity.
                    vt.computeCurrentVelocity(1000, maxFlingVelocity);

                    final float vel0x = vt.getXVelocity(0);
                    final float vel0y = vt.getYVelocity(0);
                    final float vel1x = vt.getXVelocity(1);
                    final float vel1y = vt.getYVelocity(1);
                    // If it's a 2-finger gesture then handle it as one, otherwise treat it as a tap on the first finger.
                    if (Math.abs(vel0y) > minFlingVelocity || (Math.abs(vel0x) > minFlingVelocity && Math.abs(vel1y) > minFlingVelocity) || Math.abs(vel1x) > minFlingVelocity) {
                        result = listener.onTwoPointerFling(twoPointerDirection(vel0x, vel0y, vel1x, vel1y), downEvent, event, vel0x, vel0y, vel1x, vel1y);
                    } else if (event.getEventTime() - gestureStartTime <= 100) {
                                result = listener.onSingleTouch(event);
                    }
                }
                touchState = MotionEventState.TwoPointersUp;
				lastEvent = null;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchState == MotionEventState.TwoPointersDown || touchState == MotionEventState.TwoPointersMove) {
					// downEvent holds the previous move after the first move, so the deltas below
					// are per step, not from the gesture start.
					MultiFingerGestureDirection dir = computeTwoPointerDirection(event, downEvent == null ? lastEvent : downEvent, lastEvent);
					if (directionValid) {
						result = true;
						listener.onTwoPointerGesture(dir, downEvent, event, directionDelta);
					}
					// Replaced after each move so the next step measures from here.
					downEvent = MotionEvent.obtain(event);
                }
                touchState = MotionEventState.TwoPointersMove;
                break;
            }
        }
		return result;
	}
 
	private boolean handleThreePointers(final MotionEvent event) {
        boolean result = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchState = MotionEventState.ThreePointersDown;
                gestureStartTime = event.getEventTime();
                downEvent = MotionEvent.obtain(event);
                result = true;
                break;
            }
            // Any finger leaving a three-finger gesture ends it; the tracker is then dropped.
            case MotionEvent.ACTION_POINTER_UP: {
                touchState = MotionEventState.ThreePointersUP;
                final VelocityTracker vt = velocityTracker;
                vt.computeCurrentVelocity(1000, maxFlingVelocity);

                final float vel0x = vt.getXVelocity(0);
                final float vel0y = vt.getYVelocity(0);
                final float vel1x = vt.getXVelocity(1);
                final float vel1y = vt.getYVelocity(1);
                final float vel2x = vt.getXVelocity(2);
                final float vel2y = vt.getYVelocity(2);

                // If it's a 3-finger gesture then handle it as one, otherwise treat it as a tap with 3 fingers.
                if (Math.abs(vel0y) > minFlingVelocity || (Math.abs(vel0x) > minFlingVelocity && Math.abs(vel1y) > minFlingVelocity) ||
                    (Math.abs(vel1x) > minFlingVelocity && Math.abs(vel2y) > minFlingVelocity) || Math.abs(vel2x) > minFlingVelocity) {
                                result = listener.onThreePointerFling(threePointerDirection(vel0x, vel0y, vel1x, vel1y, vel2x, vel2y), downEvent, event,
                                                               vel0x, vel0y, vel1x, vel1y, vel2x, vel2y);
                } else
                    result = event.getEventTime() - gestureStartTime <= 100 &&  listener.onThreePointerTouch(event);
                velocityTracker = null;
                break;
            }
        }
		return result;
	}

	/**
	 * Vertical wins over horizontal: both fingers must agree in sign; screen y grows downward, so
	 * negative y velocity is UP.
	 */
	private static MultiFingerGestureDirection twoPointerDirection(final float v00x, final float v00y, final float v01x, final float v01y) {
		return v00y < 0 && v01y < 0 ? MultiFingerGestureDirection.UP :
			   v00y > 0 && v01y > 0 ? MultiFingerGestureDirection.DOWN :
			   v00x < 0 && v01x < 0 ? MultiFingerGestureDirection.LEFT :
			   v00x > 0 && v01x > 0 ? MultiFingerGestureDirection.RIGHT :
			   MultiFingerGestureDirection.NONE;
	}

	/**
	 * Same rule as the two-finger case, requiring all three fingers to agree.
	 */
	private static MultiFingerGestureDirection threePointerDirection(final float v00x, final float v00y, final float v01x, final float v01y,
												   final float v02x, final float v02y)
	{
		return v00y < 0 && v01y < 0 && v02y < 0 ? MultiFingerGestureDirection.UP :
			   v00y > 0 && v01y > 0 && v02y > 0 ? MultiFingerGestureDirection.DOWN :
			   v00x < 0 && v01x < 0 && v02x < 0 ? MultiFingerGestureDirection.LEFT :
			   v00x > 0 && v01x > 0 && v02x > 0 ? MultiFingerGestureDirection.RIGHT :
			   MultiFingerGestureDirection.NONE;
	}

 	// This method is intended to be called from ACTION_MOVE events when two fingers are down.
	// Although it's being handled like a gesture and there are two fingers down, it's actually
	// someone *dragging* two fingers across the screen uniformly. This can be used for direction-based
	// scrolling.
	private MultiFingerGestureDirection computeTwoPointerDirection(final MotionEvent event, final MotionEvent downEvent, final MotionEvent lastEvent) {
	    // Sets directionValid and directionDelta as side effects; the caller reads them after this
	    // returns.
	    MultiFingerGestureDirection direction = MultiFingerGestureDirection.NONE;
		final float event1x = event.getX(0);
		final float event1y = event.getY(0);
		final float event2x = event.getX(1);
		final float event2y = event.getY(1);

		final float event0x = downEvent.getX(0);
		final float event0y = downEvent.getY(0);
		final float event3x = downEvent.getX(1);
		final float event3y = downEvent.getY(1);

		// Deltas are previous minus current, so a finger moving down gives a negative dy and maps
		// to DOWN below.
		final float dx0 = event0x - event1x;
		final float dy0 = event0y - event1y;
		final float dx1 = event3x - event2x;
		final float dy1 = event3y - event2y;

		final float dx2 = event1x - lastEvent.getX(0);
		final float dy2 = event1y - lastEvent.getY(0);
		final float dx3 = event2x - lastEvent.getX(1);
		final float dy3 = event2y - lastEvent.getY(1);

		final float ang01 = (float) Math.toDegrees(Math.atan2(dy2, dx2));
		final float ang23 = (float) Math.toDegrees(Math.atan2(dy3, dx3));

		// Fingers whose step angles differ by 90 degrees or more are treated as not moving
		// together, e.g. a pinch, and clear directionValid.
		if (Math.abs(ang01 - ang23) < 90) {
			if (dy0 < 0 && dy1 < 0) {
				direction = MultiFingerGestureDirection.DOWN;
				// Keeps the larger-magnitude delta: for dy0 = -4 and dy1 = -7 the delta is -7.
				directionDelta = dy0 > dy1? dy1 : dy0;
			} else if (dy0 > 0 && dy1 > 0) {
				direction = MultiFingerGestureDirection.UP;
				directionDelta = dy0 > dy1? dy0 : dy1;
			} else if (dx0 < 0 && dx1 < 0) {
				direction = MultiFingerGestureDirection.RIGHT;
				directionDelta = dx0 > dx1? dx1 : dx0;
			} else if (dx0 > 0 && dx1 > 0) {
				direction = MultiFingerGestureDirection.LEFT;
				directionDelta = dx0 > dx1? dx0 : dx1;
			}
			// A matching angle with no agreeing axis leaves directionValid unchanged from the
			// previous step.
			if (direction != MultiFingerGestureDirection.NONE) directionValid = true;
		} else {
			directionValid = false;
		}
		return direction;
	}
    /**
     * Returns scaleListener unchanged when the log sink is null.
     */
    public static ScaleGestureDetector.OnScaleGestureListener wrapScaleListener(final ScaleGestureDetector.OnScaleGestureListener scaleListener,
            final TraceLogger.Sink gestureListener) {
        return gestureListener != null ? new LoggingScaleGestureListener(gestureListener, scaleListener) : scaleListener;
    }

	public static MultiFingerGestureListener wrapGestureListener(final MultiFingerGestureListener multiFingerGestureListener,
			final TraceLogger.Sink gestureListener) {
		return gestureListener != null ? new LoggingGestureListener(gestureListener, multiFingerGestureListener) : multiFingerGestureListener;
	}


	public enum MultiFingerGestureDirection {NONE, DOWN, UP, LEFT, RIGHT}
}
