/*
 * Extends the platform gesture detector to recognise two- and three-finger taps, swipes and
 * scrolls, while single-finger events still reach the base detector. onTouchEvent sends each event
 * to a handler chosen by its current pointer count. The handlers share a state value, a copied
 * down event, a velocity tracker and a down timestamp, so the order of events within a gesture
 * matters. With multi-touch disabled, every event goes straight to the base class. Static helpers
 * wrap the scale and gesture listeners so each callback and its result are logged.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.pelvaro.hdx.client.LogHelper.LogSink;

public class CustomGestureDetector extends GestureDetector {

	public static interface MultiFingerGestureListener extends GestureDetector.OnGestureListener {
		boolean onTwoFingerTap2(MotionEvent event);

		boolean onTwoFingerSwipe2(MultiFingerGestureDirection direction,
				MotionEvent downEvent,
				MotionEvent upEvent,
				float xVelocityOne,
				float yVelocityOne,
				float xVelocityTwo,
				float yVelocityTwo,
				float xVelocityThree,
				float yVelocityThree);

		boolean onTwoFingerSwipeSimple(MultiFingerGestureDirection direction,
				MotionEvent downEvent,
				MotionEvent upEvent,
				float xVelocityOne,
				float yVelocityOne,
				float xVelocityTwo,
				float yVelocityTwo);

		boolean onThreeFingerTap2(MotionEvent event);

		boolean onTwoFingerScroll2(MultiFingerGestureDirection direction,
				MotionEvent downEvent,
				MotionEvent moveEvent,
				float lastScrollDistance);
	}

	/**
	 * Returns false from both onScale and onScaleBegin, so it consumes no scale gesture.
	 */
	public static final ScaleGestureDetector.OnScaleGestureListener NO_OP_SCALE_LISTENER = new ScaleGestureDetector.OnScaleGestureListener() {
		public boolean onScale(final ScaleGestureDetector detector) {
			return false;
		}

		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			return false;
		}

		public void onScaleEnd(final ScaleGestureDetector detector) {}
	};

	public static enum MultiFingerGestureDirection {
		NONE,
		DOWN,
		UP,
		LEFT,
		RIGHT
	}

	private enum MotionEventState {
		IDLE,
		ONE_POINTER_DOWN,
		ONE_POINTER_MOVE,
		ONE_POINTER_UP,
		TWO_POINTERS_DOWN,
		TWO_POINTERS_MOVE,
		TWO_POINTERS_UP,
		THREE_POINTERS_DOWN,
		THREE_POINTERS_MOVE,
		THREE_POINTERS_UP
	}

	/**
	 * Highest pointer count seen on any down in the current gesture. It is reset when the last
	 * finger lifts or the gesture is cancelled, and it lets a two-finger lift that ends a
	 * three-finger gesture avoid reporting a two-finger tap.
	 */
	private int maxPointerCount = 0;
	private MotionEvent downEvent;
	private MotionEvent previousEvent;
	/**
	 * Set when the second or the third pointer goes down, and used by both tap checks against a
	 * 100 ms window.
	 */
	private long threeFingerDownTime;
	/**
	 * Written only by detectTwoFingerDirection. handleTwoPointers reports a scroll only while it
	 * is true.
	 */
	private boolean directionChanged;
	private final int maxFlingVelocity;
	private final int minFlingVelocity;
	private final boolean multiTouchEnabled;
	private final MultiFingerGestureListener listener;
	private VelocityTracker velocityTracker;
	private MotionEventState state;

	/**
	 * Signed distance from the last direction match: negative for DOWN and RIGHT, positive for UP
	 * and LEFT.
	 */
	private float swipeDistance;

	public CustomGestureDetector(final Context context, final MultiFingerGestureListener listener, final boolean enableMultiTouch) {
		super(context, listener);
		if (listener == null) {
			throw new NullPointerException("OnGestureListener must not be null");
		}
		this.listener = listener;
		multiTouchEnabled = enableMultiTouch;

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

		state = MotionEventState.IDLE;
		// Long press is switched off, so the base detector never calls onLongPress.
		setIsLongpressEnabled(false);
	}
	
	/**
	 * Vertical agreement is checked before horizontal, so a diagonal fling in which all three y
	 * velocities share a sign reports UP or DOWN. For example, y velocities of -300, -250 and -400
	 * give UP whatever the x values are; a negative y means upward motion on screen.
	 */
	private static MultiFingerGestureDirection directionFromThreeVelocities(float xVelocityOne, float yVelocityOne, float xVelocityTwo, float yVelocityTwo, float xVelocityThree, float yVelocityThree) {
		if ((yVelocityOne < 0f) && (yVelocityTwo < 0f) && (yVelocityThree < 0f)) {
			return MultiFingerGestureDirection.UP;
		}
		if ((yVelocityOne > 0f) && (yVelocityTwo > 0f) && (yVelocityThree > 0f)) {
			return MultiFingerGestureDirection.DOWN;
		}
		if ((xVelocityOne < 0f) && (xVelocityTwo < 0f) && (xVelocityThree < 0f)) {
			return MultiFingerGestureDirection.LEFT;
		}
		if ((xVelocityOne > 0f) && (xVelocityTwo > 0f) && (xVelocityThree > 0f)) {
			return MultiFingerGestureDirection.RIGHT;
		}
		return MultiFingerGestureDirection.NONE;
	}

	/**
	 * moveEvent is the current move, and downEvent is the previous move, because handleTwoPointers
	 * replaces it after each call. upEvent is the snapshot taken when the second finger went down.
	 * The d values measure the step since the last move, and the u values give each finger's
	 * heading since the gesture began.
	 */
	private MultiFingerGestureDirection detectTwoFingerDirection(final MotionEvent moveEvent, final MotionEvent downEvent, final MotionEvent upEvent) {
		MultiFingerGestureDirection direction = MultiFingerGestureDirection.NONE;
		
		float downX0 = downEvent.getX(0), downY0 = downEvent.getY(0);
		float downX1 = downEvent.getX(1), downY1 = downEvent.getY(1);
		float moveX0 = moveEvent.getX(0), moveY0 = moveEvent.getY(0);
		float moveX1 = moveEvent.getX(1), moveY1 = moveEvent.getY(1);
		
		// we want distance between initial down and last move for both fingers
		float dx0 = downX0 - moveX0, dx1 = downX1 - moveX1;
		float dy0 = downY0 - moveY0, dy1 = downY1 - moveY1;
		
		float ux0 = moveX0 - upEvent.getX(0), uy0 = moveY0 - upEvent.getY(0);
		float ux1 = moveX1 - upEvent.getX(1), uy1 = moveY1 - upEvent.getY(1);

		// atan2 yields each finger's heading in degrees within (-180, 180]. Two fingers both
		// moving straight up each give about -90, a difference near 0, so they count as moving
		// together.
		float theta0 = (float) Math.toDegrees(Math.atan2(uy0, ux0));
		float theta1 = (float) Math.toDegrees(Math.atan2(uy1, ux1));
		
		// The vertical tests come first, so a step in which both dy share a sign wins over the
		// horizontal tests.
		if (Math.abs(theta0 - theta1) < 90f) {
			if ((dy0 < 0f) && (dy1 < 0f)) {
				direction = MultiFingerGestureDirection.DOWN;
				// Keeps the larger downward step, the more negative value: dy0 = -30 and dy1 = -20
				// give -30.
				swipeDistance = (dy0 > dy1) ? dy1 : dy0;
			} else if ((dy0 > 0f) && (dy1 > 0f)) {
				direction = MultiFingerGestureDirection.UP;
				swipeDistance = (dy0 > dy1) ? dy0 : dy1;
			} else if ((dx0 < 0f) && (dx1 < 0f)) {
				direction = MultiFingerGestureDirection.RIGHT;
				swipeDistance = (dx0 > dx1) ? dx1 : dx0;
			} else if ((dx0 > 0f) && (dx1 > 0f)) {
				direction = MultiFingerGestureDirection.LEFT;
				swipeDistance = (dx0 > dx1) ? dx0 : dx1;
			}
			
			// If the headings agree but neither axis has both fingers on the same side, the flag
			// keeps its earlier value. In that case a later scroll can be reported with NONE.
			if (direction != MultiFingerGestureDirection.NONE) {
				directionChanged = true;
			}
		} else {
			directionChanged = false;
		}
		
		return direction;
	}

	/**
	 * Same ordering as the three-pointer version: a shared vertical sign is checked before a
	 * shared horizontal one.
	 */
	private static MultiFingerGestureDirection directionFromTwoVelocities(float xVelocityOne, float yVelocityOne, float xVelocityTwo, float yVelocityTwo) {
		if ((yVelocityOne < 0f) && (yVelocityTwo < 0f)) {
			return MultiFingerGestureDirection.UP;
		}
		if ((yVelocityOne > 0f) && (yVelocityTwo > 0f)) {
			return MultiFingerGestureDirection.DOWN;
		}
		if ((xVelocityOne < 0f) && (xVelocityTwo < 0f)) {
			return MultiFingerGestureDirection.LEFT;
		}
		if ((xVelocityOne > 0f) && (xVelocityTwo > 0f)) {
			return MultiFingerGestureDirection.RIGHT;
		}
		return MultiFingerGestureDirection.NONE;
	}

	/**
	 * Handles events that carry exactly one pointer.
	 */
	private boolean handleOnePointer(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			boolean retVal = false;
			// The base detector only sees moves and the lift of a gesture that began with one
			// finger. The first single-finger move after a multi-finger phase is withheld; after
			// it the state becomes ONE_POINTER_MOVE, so later moves are forwarded.
			if (state == MotionEventState.ONE_POINTER_DOWN || state == MotionEventState.ONE_POINTER_MOVE) {
				retVal = super.onTouchEvent(event);
			}
			if (action == MotionEvent.ACTION_UP){
				state = MotionEventState.IDLE;
			} else {
				state = MotionEventState.ONE_POINTER_MOVE;
			}
			return retVal;
		case MotionEvent.ACTION_DOWN:
			// Keeps a copy of the first down; the detector's own event objects are replaced on
			// later events.
			downEvent = MotionEvent.obtain(event);
			state = MotionEventState.ONE_POINTER_DOWN;
			return super.onTouchEvent(event);
		}
		return false;
	}

	/**
	 * Handles events that carry exactly three pointers. A pointer-down here means the third finger
	 * arrived, and a pointer-up means the first of the three is lifting.
	 */
	private boolean handleThreePointers(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			state = MotionEventState.THREE_POINTERS_DOWN;
			threeFingerDownTime = event.getEventTime();
			downEvent = MotionEvent.obtain(event);
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			state = MotionEventState.THREE_POINTERS_UP;
			final VelocityTracker tracker = velocityTracker;
			// Units of 1000 give pixels per second, clamped to the platform's maximum fling speed.
			// The getters read pointer IDs 0, 1 and 2.
			tracker.computeCurrentVelocity(1000, maxFlingVelocity);
			float xVelocityOne = tracker.getXVelocity(0);
			float yVelocityOne = tracker.getYVelocity(0);
			float xVelocityTwo = tracker.getXVelocity(1);
			float yVelocityTwo = tracker.getYVelocity(1);
			float xVelocityThree = tracker.getXVelocity(2);
			float yVelocityThree = tracker.getYVelocity(2);
			boolean retVal = true;
			// A fling is recognised when pointer 0 is fast vertically, when pointer 0 horizontally
			// and pointer 1 vertically are both fast, when pointer 1 horizontally and pointer 2
			// vertically are both fast, or when pointer 2 is fast horizontally.
			if ((Math.abs(yVelocityOne) > minFlingVelocity)
					|| ((Math.abs(xVelocityOne) > minFlingVelocity) && (Math.abs(yVelocityTwo) > minFlingVelocity))
					|| ((Math.abs(xVelocityTwo) > minFlingVelocity) && (Math.abs(yVelocityThree) > minFlingVelocity))
					|| (Math.abs(xVelocityThree) > minFlingVelocity)) {
				// A three-pointer swipe is reported through onTwoFingerSwipe2 with all three
				// velocity pairs.
				retVal = listener.onTwoFingerSwipe2(
						directionFromThreeVelocities(xVelocityOne, yVelocityOne, xVelocityTwo, yVelocityTwo, xVelocityThree, yVelocityThree),
						downEvent, 
						event, 
						xVelocityOne, 
						yVelocityOne, 
						xVelocityTwo, 
						yVelocityTwo, 
						xVelocityThree, 
						yVelocityThree);
			} else if (event.getEventTime() - threeFingerDownTime <= 100L) {
				retVal = listener.onThreeFingerTap2(event);
			} else {
				retVal = false;
			}
			// Dropping the tracker makes onTouchEvent obtain a fresh one. Later two-finger
			// velocities then only count events from this point on.
			velocityTracker = null;
			return retVal;
		}
		return false;
	}

	/**
	 * Handles events that carry exactly two pointers. A pointer-down means the second finger
	 * arrived, and a pointer-up means one of the two is lifting.
	 */
	private boolean handleTwoPointers(MotionEvent event) {
		boolean retVal = false;
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:

			// Direction is only tracked once a two-finger state is active. The first two-pointer
			// move after a three-finger phase only sets the state.
			if (state == MotionEventState.TWO_POINTERS_DOWN || state == MotionEventState.TWO_POINTERS_MOVE) {
				retVal = true;
				
				// downEvent stands in as the previous move; previousEvent is used if downEvent is
				// null.
				MultiFingerGestureDirection direction = detectTwoFingerDirection(event, 
						downEvent == null ? previousEvent : downEvent, 
						previousEvent);
												
				if (directionChanged) {
					listener.onTwoFingerScroll2(direction, downEvent, event, swipeDistance);
				} else {
					retVal = false;
				}
				// The current move becomes the baseline for the next step, so each comparison is
				// move to move.
				downEvent = MotionEvent.obtain(event);
			}
			state = MotionEventState.TWO_POINTERS_MOVE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Starts a two-finger gesture: records the time for the tap window, takes snapshots
			// for direction tracking, and clears any leftover direction.
			state = MotionEventState.TWO_POINTERS_DOWN;
			threeFingerDownTime = event.getEventTime();
			downEvent = MotionEvent.obtain(event);
			previousEvent = MotionEvent.obtain(event);
			directionChanged = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The lift is consumed even when no swipe or tap is reported.
			retVal = true;
			if (state == MotionEventState.TWO_POINTERS_DOWN || state == MotionEventState.TWO_POINTERS_MOVE) {
				final VelocityTracker tracker = velocityTracker;
				// Same per-second, clamped velocities as the three-pointer case, here for pointer
				// IDs 0 and 1.
				tracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float xVelocityOne = tracker.getXVelocity(0);
				float yVelocityOne = tracker.getYVelocity(0);
				float xVelocityTwo = tracker.getXVelocity(1);
				float yVelocityTwo = tracker.getYVelocity(1);
				if ((Math.abs(yVelocityOne) > minFlingVelocity)
						|| ((Math.abs(xVelocityOne) > minFlingVelocity) && (Math.abs(yVelocityTwo) > minFlingVelocity))
						|| (Math.abs(xVelocityTwo) > minFlingVelocity)) {
					retVal = listener.onTwoFingerSwipeSimple(
							directionFromTwoVelocities(xVelocityOne, yVelocityOne, xVelocityTwo, yVelocityTwo), 
							downEvent, 
							event, 
							xVelocityOne, 
							yVelocityOne, 
							xVelocityTwo, 
							yVelocityTwo);
				} else if ((event.getEventTime() - threeFingerDownTime <= 100L) && (maxPointerCount == 2)) {
					retVal = listener.onTwoFingerTap2(event);
				}
			}
			state = MotionEventState.TWO_POINTERS_UP;
			// Clears the gesture-start snapshot; the next two-pointer down sets it again.
			previousEvent = null;
		}
		return retVal;
	}

	/**
	 * Logs each scale callback, and for the boolean ones also the result. With a null log the
	 * listener is returned unwrapped.
	 */
	public static ScaleGestureDetector.OnScaleGestureListener withScaleLogging(final ScaleGestureDetector.OnScaleGestureListener listener, final LogSink log) {
		return (log != null) ? new ScaleGestureDetector.OnScaleGestureListener() {
			public boolean onScale(final ScaleGestureDetector detector) {
				log.log("onScale()");
				final boolean retVal = listener.onScale(detector);
				log.log("onScale() returned " + retVal);
				return retVal;
			}

			public boolean onScaleBegin(final ScaleGestureDetector detector) {
				log.log("onScaleBegin()");
				final boolean retVal = listener.onScaleBegin(detector);
				log.log("onScaleBegin() returned " + retVal);
				return retVal;
			}

			public void onScaleEnd(final ScaleGestureDetector detector) {
				log.log("onScaleEnd()");
				listener.onScaleEnd(detector);
			}
		} : listener;
	}

	/**
	 * Wraps every callback with a log line before it and, where there is a return value, after it.
	 * With a null log the listener is returned unwrapped.
	 */
	public static MultiFingerGestureListener withGestureLogging(final MultiFingerGestureListener listener, final LogSink log) {
		return (log != null) ? new MultiFingerGestureListener() {
			public boolean onTwoFingerTap2(MotionEvent event) {
				log.log("onTwoFingerTap(" + event + ")");
				final boolean result = listener.onTwoFingerTap2(event);
				log.log("onTwoFingerTap() returned " + result);
				return result;
			}

			public boolean onTwoFingerSwipe2(MultiFingerGestureDirection direction,
					MotionEvent downEvent,
					MotionEvent upEvent,
					float xVelocityOne,
					float yVelocityOne,
					float xVelocityTwo,
					float yVelocityTwo,
					float xVelocityThree,
					float yVelocityThree) {
				log.log("onTwoFingerSwipe(" 
						+ direction.name() + ", "
						+ downEvent + ", "
						+ upEvent + ", "
						+ xVelocityOne + ", "
						+ yVelocityOne + ", "
						+ xVelocityTwo + ", "
						+ yVelocityTwo + ", "
						+ xVelocityThree + ", "
						+ yVelocityThree + ")");
				final boolean result = listener.onTwoFingerSwipe2(direction, downEvent, upEvent, xVelocityOne, yVelocityOne, xVelocityTwo, yVelocityTwo, xVelocityThree, yVelocityThree);
				log.log("onTwoFingerSwipe() returned " + result);
				return result;
			}

			public boolean onTwoFingerSwipeSimple(MultiFingerGestureDirection direction,
					MotionEvent downEvent,
					MotionEvent upEvent,
					float xVelocityOne,
					float yVelocityOne,
					float xVelocityTwo,
					float yVelocityTwo) {
				log.log("onTwoFingerSwipe(" 
						+ direction.name() + ", "
						+ downEvent + ", "
						+ upEvent + ", "
						+ xVelocityOne + ", "
						+ yVelocityOne + ", "
						+ xVelocityTwo + ", "
						+ yVelocityTwo + ", )");
				final boolean result = listener.onTwoFingerSwipeSimple(direction, downEvent, upEvent, xVelocityOne, yVelocityOne, xVelocityTwo, yVelocityTwo);
				log.log("onTwoFingerSwipe() returned " + result);
				return result;
			}

			public boolean onThreeFingerTap2(MotionEvent event) {
				log.log("onThreeFingerTap(" + event + ")");
				final boolean result = listener.onThreeFingerTap2(event);
				log.log("onThreeFingerTap() returned " + result);
				return result;
			}

			public boolean onTwoFingerScroll2(MultiFingerGestureDirection direction,
					MotionEvent downEvent,
					MotionEvent moveEvent,
					float lastScrollDistance) {
				log.log("onTwoFingerScroll("
						+ direction.name() + ", "
						+ downEvent + ", "
						+ moveEvent + ", "
						+ lastScrollDistance + ")");
				final boolean result = listener.onTwoFingerScroll2(direction, downEvent, moveEvent, lastScrollDistance);
				log.log("onTwoFingerScroll() returned " + result);
				return result;
			}

			public boolean onDown(MotionEvent event) {
				log.log("onDown(" + event + ")");
				final boolean result = listener.onDown(event);
				log.log("onDown() returned " + result);
				return result;
			}

			public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
				log.log("onFling(" + firstEvent + ", " + secondEvent + ", " + velocityX + ", " + velocityY + ")");
				final boolean result = listener.onFling(firstEvent, secondEvent, velocityX, velocityY);
				log.log("onFling() returned " + result);
				return result;
			}

			public void onLongPress(MotionEvent event) {
				log.log("onShowPress(" + event + ")");
				listener.onLongPress(event);
			}

			public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent, float distanceX, float distanceY) {
				log.log("onScroll(, " + firstEvent + ", " + secondEvent + ", " + distanceX + ", " + distanceY + ")");
				final boolean result = listener.onScroll(firstEvent, secondEvent, distanceX, distanceY);
				log.log("onScroll() returned " + result);
				return result;
			}

			public void onShowPress(MotionEvent event) {
				log.log("onShowPress(" + event + ")");
				listener.onShowPress(event);
			}

			public boolean onSingleTapUp(MotionEvent event) {
				log.log("onSingleTapUp(" + event + ")");
				final boolean result = listener.onSingleTapUp(event);
				log.log("onSingleTapUp() returned " + result);
				return result;
			}
		}: listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		
		// In single-touch mode only a copy of the down event is kept, and the base detector does
		// all recognition.
		if (!multiTouchEnabled) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downEvent = MotionEvent.obtain(event);
			}
			
			return super.onTouchEvent(event);
		}
		
		// The tracker is created lazily because handleThreePointers drops it after a three-finger
		// lift.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		// The event is added before dispatch, so the velocities computed on a lift include the
		// lifting event.
		velocityTracker.addMovement(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int pointerCount = event.getPointerCount();
		
		// On a pointer-down the count already includes the new pointer, so three fingers down
		// gives 3.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			maxPointerCount = Math.max(maxPointerCount, event.getPointerCount());
		}
		
		// ACTION_UP is the last finger leaving; together with cancel, it ends the gesture.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			maxPointerCount = 0;
		}
		
		boolean retVal = false;
		// Events with more than three pointers match no case and return false.
		switch (pointerCount) {
		case 3:
			retVal = handleThreePointers(event);
			break;
		case 2:
			retVal = handleTwoPointers(event);
			break;
		case 1:
			retVal = handleOnePointer(event);
			break;
		}
		return retVal;
	}
}
