/*
 * Turns Android touch, mouse, hover, wheel, trackball and key events into mouse, wheel, trackball
 * and key calls on an IAndroidHidDispatcher, and also notifies a caller-supplied gesture listener.
 * Touch events go to a CustomGestureDetector whose inner GestureListener issues the HID calls,
 * then to a ScaleGestureDetector, and finally to a fallback that releases any button still held.
 * Key events pass through a chain of HidFilter objects built once in the constructor, and each
 * filter may drop, rewrite or expand the event before the dispatcher is called. The left and right
 * button flags, the tap and trackball timing fields and one scratch cursor point are shared by the
 * gesture callbacks, the touch fallback and the back-button filter. These fields are updated
 * without locking, so all callbacks are expected to arrive on one thread.
 */
package com.pelvaro.client.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pelvaro.client.VersionSpecific.ICSHelper;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.io.hid.IAndroidHidDispatcher;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.util.CtxIntSupplier;

/**
 * TargetApi only tells lint that Honeycomb APIs are used here; several methods still test
 * Build.VERSION.SDK_INT at run time before calling newer APIs.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EventMapper implements IEventMapper
{
    /**
     * Supplies the current cursor position (getCursor) and the viewport (m_viewportInfo) used to
     * clamp cursor moves and to check whether the whole session is on screen.
     */
    private final ReceiverICACanvas m_canvas;
    /**
     * Receives every mouse, wheel, key and trackball call; the booleans returned by mouseDown and
     * mouseUp decide whether the button flags below change.
     */
    private final IAndroidHidDispatcher m_hid;
    /**
     * Drives the inner GestureListener and gets each touch event before the scale detector sees
     * it.
     */
    private final GestureDetector m_gestureDetector;
    private final ScaleGestureDetector m_scaleGestureDetector;
    /**
     * Outer listener, notified after the matching HID calls have been made; it also receives a
     * zero-velocity onFling at the start of every touch event.
     */
    private final CustomGestureDetector.OnCustomGestureListener m_gestureListener;
    /**
     * Head of the key filter chain; onKeyDown, onKeyUp and onKeyMultiple ask it for the dispatcher
     * to use on each event.
     */
    private final HidFilter m_hidFilter;
    /**
     * When this view is VISIBLE, touches act on the drawn cursor: drags move it relatively and
     * taps click at its position instead of under the finger.
     */
    private final View m_mouseCursor;
    /**
     * Only isSet(1) and isSet(16) are tested: with 1 set, single-finger scrolls become wheel or
     * arrow input and flings are not forwarded; with 16 set, a drag with no button held always
     * goes to the session as a left-button drag.
     */
    private final ScrollMode m_scrollMode;
    /**
     * Scan code that is sent on as Right Alt; 0 turns that mapping off.
     */
    private final int m_hangeulKeyScanCode;
    /**
     * Key location passed with the keyPress in onKeyDown; the other key paths pass -1 or 100
     * instead.
     */
    private final int m_keyLocation;
    /**
     * Set by onDown and cleared by every touch event other than ACTION_MOVE, so a delayed
     * onShowPress is forwarded only while the finger is still down.
     */
    private boolean m_bShowPress;
    /**
     * True while the dispatcher has accepted a left-button down that has not yet been released;
     * onDown, onScroll, onSingleTapUp and onTouchEvent all read and write it.
     */
    private boolean m_leftButtonIsDown;
    /**
     * True while a right-button down is outstanding; set from a mouse secondary button, a
     * long-press tap or the back-to-right-click filter, and cleared when the dispatcher accepts
     * the matching mouseUp.
     */
    private boolean m_rightButtonIsDown;
    /**
     * Event times of the last trackball event counted on each axis; 0 means none yet. Each axis
     * holds off the other for 500 ms.
     */
    private long m_lastVerticalTrackballEventTime;
    private long m_lastHorizontalTrackballEventTime;
    /**
     * Run of horizontal trackball events less than 500 ms apart; a DPAD arrow is sent when it
     * reaches 5.
     */
    private int m_verticalTrackballClicks;
    private int m_horizontalTrackballClicks;
    /**
     * Scratch point refilled by getCursor().copyTo before each use; its contents are only
     * meaningful right after that copy.
     */
    private final CtxPoint m_cursorLocation = new CtxPoint();

    /**
     * Adapts CustomGestureDetector callbacks into HID mouse, wheel and key calls, then forwards
     * them to m_gestureListener.
     */
    private class GestureListener implements CustomGestureDetector.OnCustomGestureListener
    {
        /**
         * A touch counts as a long press when more than this many milliseconds pass between onDown
         * and the first check by isLongPress.
         */
        private static final int LONG_PRESS_TIMEOUT = 700; // in millisecond

        /**
         * A tap that comes no later than this after the previous single tap, and within the
         * proximity limit of it, is sent as the second click of a double tap.
         */
        private static final long DOUBLE_TAP_TIMEOUT = 300; // in millisecond
        private static final int DOUBLE_TAP_PROXIMITY_LIMIT = 50;// dp
        /**
         * Squared pixel distance, so taps can be compared with squared distances and no square
         * root is needed.
         */
        private final long m_doubleTapProximityLimit;
        // Coordinates where last single tap happened
        private int m_lastTapPointX;
        /**
         * Replaced on every tap that is not taken as the second tap of a pair.
         */
        private int m_lastTapPointY;
        // last single tap time
        private long m_lastTapTime;

        /**
         * Event time of the last onDown; isLongPress resets it to 0, so only the first check after
         * a down can report a long press.
         */
        private long m_downTouchEventTime;

        /**
         * Needs the context only to turn the double-tap limit from dp into pixels.
         */
        private GestureListener(@NonNull Context context)
        {
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Rounds to the nearest pixel: at density 2.0 this is (int)(2.0 * 50 + 0.5) = 100
            // pixels, so m_doubleTapProximityLimit becomes 10000.
            final int limit = (int)(displayMetrics.density* DOUBLE_TAP_PROXIMITY_LIMIT + 0.5f);
            m_doubleTapProximityLimit = square(limit);
        }

        /**
         * A long press is only forwarded here; it reaches the session as a right click later,
         * through isLongPress in onSingleTapUp or onScroll.
         */
        @Override
        public void onLongPress(MotionEvent e)
        {
            m_gestureListener.onLongPress(e);
        }

        /**
         * Only mouse or stylus downs press a button at once. Finger downs send nothing yet, and
         * become a click in onSingleTapUp or a drag in onScroll.
         */
        @Override
        public boolean onDown(MotionEvent e)
        {
            m_downTouchEventTime = e.getEventTime();
            m_bShowPress = true;

            // The button state must equal BUTTON_SECONDARY exactly; any other state, such as
            // primary plus secondary, presses the left button.
            if (isMotionEventFromMouse(e))
            {
                if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY)
                    m_rightButtonIsDown = m_hid.mouseDown(e.getEventTime(), e.getMetaState(), e.getX(), e.getY(), MotionEvent.BUTTON_SECONDARY);
                else
                    m_leftButtonIsDown = m_hid.mouseDown(e.getEventTime(), e.getMetaState(), e.getX(), e.getY(), 0);
            }
            // Returns true for every down, mouse or touch.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
        {
            // IMPORTANT: Only invoke application if flinging is allowed.
            if (!m_scrollMode.isSet(1) && !m_leftButtonIsDown && !m_rightButtonIsDown && m_mouseCursor.getVisibility() != View.VISIBLE)
            {
                m_gestureListener.onFling(e1, e2, vx, vy);
                return true;
            }
            return false;
        }

        /**
         * Chooses one of three outcomes for a drag: wheel or arrow input, a left-button drag into
         * the session, or a cursor or plain move. For a finger that held still over 700 ms and
         * then moved, the first call presses the left button here. Later calls see
         * m_leftButtonIsDown and only move, and onTouchEvent releases the button on ACTION_UP.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
        {
            // True if input should be directed to session.
            final boolean bSwipeToSession = !m_leftButtonIsDown && !m_rightButtonIsDown
                    && (m_scrollMode.isSet(16) || isLongPress(e2)
                    || (!m_scrollMode.isSet(1) && m_mouseCursor.getVisibility() != View.VISIBLE && m_canvas.m_viewportInfo.isDisplayingWholeSession()));
            // The application-scroll branch needs mode 1, no swipe into the session, no button
            // held and no visible cursor; in every other case the drag is handled as a cursor move
            // or a button drag below.
            if (m_scrollMode.isSet(1) && !bSwipeToSession && !m_leftButtonIsDown && !m_rightButtonIsDown && m_mouseCursor.getVisibility() != View.VISIBLE)
            {
                sendApplicationScroll(e2, dx, dy);
            }
            else
            {
                // With the cursor visible, the drag moves it relatively: the scroll distance is
                // subtracted from the current cursor position, and the result is clamped to [0,
                // display view size] on each axis.
                if (m_mouseCursor.getVisibility() == View.VISIBLE)
                {
                    m_canvas.getCursor().copyTo(m_cursorLocation);
                    // Example: cursor at (100, 50) with dx = 30 and dy = -20 gives (70, 70); dx =
                    // 200 would give -100, which is clamped to 0.
                    int x = m_cursorLocation.x - (int)dx;
                    int y = m_cursorLocation.y - (int)dy;
                    ViewportInfo.ImmutableDimension displayViewSize = m_canvas.m_viewportInfo.getDisplayViewSize();
                    if( x < 0)
                        x = 0;
                    else if( x > displayViewSize.x)
                        x = displayViewSize.x;
                    if( y < 0)
                        y = 0;
                    else if( y > displayViewSize.y)
                        y = displayViewSize.y;
                    // Rewrites the detector's own events so that every later call below uses
                    // cursor coordinates: e1 is the current cursor and e2 the new clamped point.
                    e1.setLocation(m_cursorLocation.x, m_cursorLocation.y);
                    e2.setLocation(x, y);
                }

                // Presses the left button at the drag start (the cursor position when it is
                // visible); the flag takes whatever mouseDown returns.
                if (bSwipeToSession)
                    m_leftButtonIsDown = m_hid.mouseDown(e1.getEventTime(), e1.getMetaState(), e1.getX(), e1.getY(), 0);

                // A move is sent only while a button is held or the cursor is visible; otherwise a
                // drag with neither moves nothing in the session.
                if (m_leftButtonIsDown || m_rightButtonIsDown || m_mouseCursor.getVisibility() == View.VISIBLE)
                    m_hid.mouseMoved(e2.getEventTime(), e2.getX(), e2.getY());

                // The outer listener is not told about drags made with the right button. Without a
                // left button held, it receives s_nullEvent for both events instead of the real
                // ones.
                if (!m_rightButtonIsDown)
                    m_gestureListener.onScroll(m_leftButtonIsDown ? e1 : s_nullEvent,
                            m_leftButtonIsDown ? e2 : s_nullEvent, dx, dy);
            }
            // Every scroll is reported as handled, whatever branch ran.
            return true;
        }

        @Override
        public void onShowPress( MotionEvent e)
        {
            // False once any non-MOVE touch event has arrived since onDown, so a press that has
            // already ended is not shown.
            if (m_bShowPress)
            {
                // Presses originating from a mouse are not reported.
                if (Build.VERSION.SDK_INT < 14 || !ICSHelper.isMouseOriginatedEvent(e))
                    m_gestureListener.onShowPress(e);
            }
        }

        /**
         * Every tap is turned into a full button down and up, left or right, so one callback sends
         * a complete click. It also keeps the state used to spot the second tap of a double tap.
         */
        @Override
        public boolean onSingleTapUp( MotionEvent e)
        {
            // Taps click where the drawn cursor is, not where the finger landed.
            if (m_mouseCursor.getVisibility() == View.VISIBLE)
            {
                m_canvas.getCursor().copyTo(m_cursorLocation);
                e.setLocation(m_cursorLocation.x, m_cursorLocation.y);
            }
            final boolean bSendDoubleTap;
            // Example: last tap at (200, 300) at time 1000 and this one at (220, 310) at time
            // 1250: 250 <= 300 ms, and the squared distance 400 + 100 = 500 is below 10000 at
            // density 2.0, so this is a double tap. A last tap time of 0 means there is no earlier
            // tap to pair with.
            if (m_lastTapTime != 0 && (e.getEventTime() - m_lastTapTime) <= DOUBLE_TAP_TIMEOUT
                    && (square(m_lastTapPointX - (int)e.getX()) + square(m_lastTapPointY - (int)e.getY())) < m_doubleTapProximityLimit)
                bSendDoubleTap = true;
            else
                bSendDoubleTap = false;

            if (bSendDoubleTap)
            {
                // The second click goes to the first tap's point so that the session sees both
                // clicks at one spot. Clearing the time makes a third quick tap start a new pair.
                e.setLocation(m_lastTapPointX, m_lastTapPointY);
                m_lastTapTime = 0;
            }
            else
            {
                m_lastTapPointX = (int)e.getX();
                m_lastTapPointY = (int)e.getY();
                m_lastTapTime = e.getEventTime();
            }

            // Only a touch long press with no button already held becomes a right click; mouse
            // events never count, because isLongPress ignores them.
            final boolean bSendRightButton = !m_leftButtonIsDown && !m_rightButtonIsDown && isLongPress(e);
            final boolean bSendAsRightMouseButton;
            if (bSendRightButton)
            {
                // A long press is sent as a right button click.
                bSendAsRightMouseButton = m_hid.mouseDown(e.getEventTime(), e.getMetaState(), e.getX(), e.getY(), MotionEvent.BUTTON_SECONDARY);
                // The flag and the outer onDown depend on the dispatcher accepting the press.
                if (bSendAsRightMouseButton)
                {
                    m_rightButtonIsDown = true;
                    m_gestureListener.onDown(e);
                }
            }
            else
                bSendAsRightMouseButton = false;

            // Also releases a right button pressed earlier by a mouse in onDown, and clears the
            // flag only when mouseUp succeeds.
            if (m_rightButtonIsDown)
            {
                if (m_hid.mouseUp(e.getEventTime(), e.getMetaState(), e.getX(), e.getY(), MotionEvent.BUTTON_SECONDARY))
                {
                    m_rightButtonIsDown = false;
                    m_gestureListener.onSingleTapUp(e);
                }
            }
            else
            {
                // Reuses a left press that is already outstanding, such as one from a mouse down,
                // and otherwise presses now. Either way it then releases, so the click is always
                // completed here.
                boolean bLeftButtonDown = m_leftButtonIsDown;
                if (!m_leftButtonIsDown)
                {
                    bLeftButtonDown = m_hid.mouseDown(e.getEventTime(), e.getMetaState(), e.getX(), e.getY(), 0);
                    if (bLeftButtonDown)
                    {
                        m_leftButtonIsDown = true;
                        m_gestureListener.onDown(e);
                    }
                }
                if (bLeftButtonDown)
                {
                    if (m_hid.mouseUp(e.getEventTime(), e.getMetaState(), e.getX(), e.getY(), 0))
                    {
                        m_leftButtonIsDown = false;
                        m_gestureListener.onSingleTapUp(e);
                    }
                }
            }

            // Taps are reported as handled even when the dispatcher refused the clicks.
            return true;
        }

        /**
         * Sends two-finger scrolls as wheel or arrow input, whatever the scroll mode, and then
         * forwards them to the outer listener.
         */
        @Override
        public boolean onTwoFingerScroll(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1, MotionEvent e2, float distance)
        {
            float scrollX = 0;
            float scrollY = 0;

            // The distance is placed on the Y axis for UP and DOWN and on the X axis for LEFT and
            // RIGHT; sendApplicationScroll then chooses wheel or arrow keys from the larger axis.
            switch (direction)
            {
                case UP:
                    scrollY = distance;
                    break;
                case DOWN:
                    scrollY = distance;
                    break;
                case LEFT:
                    scrollX = distance;
                    break;
                case RIGHT:
                    scrollX = distance;
                    break;
            }
            // Uses the position and event time of e2, the latest event of the gesture.
            sendApplicationScroll(e2, scrollX, scrollY);
            m_gestureListener.onTwoFingerScroll(direction, e1, e2, distance);
            return true;
        }

        /**
         * Two- and three-finger swipes and taps make no HID calls here; they are forwarded
         * unchanged and the outer listener's result is returned.
         */
        @Override
        public boolean onTwoFingerSwipe(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1, MotionEvent e2, float velocityX1, float velocityY1, float velocityX2, float velocityY2)
        {
            return m_gestureListener.onTwoFingerSwipe(direction, e1, e2, velocityX1, velocityY1, velocityX2, velocityY2);
        }

        @Override
        public boolean onTwoFingerTap(MotionEvent e)
        {
            return m_gestureListener.onTwoFingerTap(e);
        }

        @Override
        public boolean onThreeFingerSwipe(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1, MotionEvent e2, float velocityX1, float velocityY1, float velocityX2, float velocityY2, float velocityX3, float velocityY3)
        {
            return m_gestureListener.onThreeFingerSwipe(direction, e1, e2, velocityX1, velocityY1, velocityX2, velocityY2, velocityX3, velocityY3);
        }

        @Override
        public boolean onThreeFingerTap(MotionEvent e)
        {
            return m_gestureListener.onThreeFingerTap(e);
        }

        /**
         * Mouse and stylus events are never long presses and leave the stored down time alone. For
         * touch events, example: down at 1000 and checked at 1800 gives 800 > 700, so true. The
         * stored time is then reset, so a second check returns false until the next onDown.
         */
        private boolean isLongPress(MotionEvent event)
        {
            boolean bLongPress = false;
            if (!isMotionEventFromMouse(event))
            {
                if (m_downTouchEventTime>0 && (event.getEventTime()-m_downTouchEventTime) > LONG_PRESS_TIMEOUT)
                    bLongPress = true;
                m_downTouchEventTime = 0;
            }
            return bLongPress;
        }
    }

    /**
     * extendedKeyboardModifiers is read by the IME filter on every key event; multiTouchDistinct
     * goes to the gesture detector; mapMouseBackToRightClick decides whether a back key from a
     * pointer device becomes a right click.
     */
    protected EventMapper(@NonNull Context context,
                          @NonNull IAndroidHidDispatcher hid,
                          @NonNull CustomGestureDetector.OnCustomGestureListener gestureListener,
                          @NonNull ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener,
                          @NonNull ReceiverICACanvas canvas,
                          @NonNull View mouseCursor,
                          @NonNull CtxIntSupplier extendedKeyboardModifiers,
                          @NonNull ScrollMode scrollMode,
                          int hangeulKeyScanCode,
                          int keyLocation,
                          boolean multiTouchDistinct,
                          boolean mapMouseBackToRightClick)
    {
        m_hid = hid;
        m_canvas = canvas;
        m_mouseCursor = mouseCursor;
        m_scrollMode = scrollMode;
        m_hangeulKeyScanCode = hangeulKeyScanCode;
        m_keyLocation = keyLocation;
        m_gestureListener = gestureListener;
        // The inner listener is built with the same context so it can convert the double-tap limit
        // to pixels.
        m_gestureDetector = new CustomGestureDetector(context, new GestureListener(context), multiTouchDistinct);
        // The override returns false when no scale gesture is active, so onTouchEvent goes on to
        // its button-release fallback instead of stopping here.
        m_scaleGestureDetector = new ScaleGestureDetector(context, onScaleGestureListener)
        {
            /**
             * Reports the event as handled only while a scale gesture is in progress.
             */
            @Override
            public boolean onTouchEvent(@NonNull MotionEvent event)
            {
                return super.onTouchEvent(event) && isInProgress();
            }
        };
        // Nested calls build the chain from the inside out: each call's argument becomes its next
        // filter. Events meet ignoreKey first and fixShiftUnicode last, and fixShiftUnicode gets
        // no next filter. When mapMouseBackToRightClick is false, its factory returns
        // mapBackForwardMouseButtons directly and adds no filter.
        m_hidFilter = ignoreKey(
                mapCtrlAltInsertToCtrlAltDel(
                        mapHangulToRightAlt(
                                imeInput(
                                        extendedKeyboardModifiers,
                                        deadKeys(
                                                fixMissingCtrlSpaceDown(
                                                        removeExtraModifierUp(
                                                                mapBackFromMouseToRightClick(
                                                                        mapMouseBackToRightClick,
                                                                        mapBackForwardMouseButtons(
                                                                                fixShiftUnicode())))))))));
    }

    /**
     * Runs in a fixed order: gesture detector, then scale detector, then the fallback release of a
     * button still held. The first step that reports handling ends the call.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        // Runs before either detector, on every touch event, including the ones that carry a real
        // fling.
        m_gestureListener.onFling(s_nullEvent, s_nullEvent, 0, 0);

        // Clearing before the detector runs still lets ACTION_DOWN set the flag again in onDown,
        // while an UP or CANCEL stops a pending onShowPress from being forwarded.
        if (event.getAction() != MotionEvent.ACTION_MOVE)
            m_bShowPress = false;

        // An event the gesture detector handles is never passed to the scale detector.
        if (m_gestureDetector.onTouchEvent(event))
            return true;

        if (m_scaleGestureDetector.onTouchEvent(event))
            return true;

        // Reached by the ACTION_UP that ends a drag started in onScroll or a mouse press from
        // onDown. getAction() is compared whole, so pointer-up actions that carry a pointer index
        // do not match.
        if (m_leftButtonIsDown || m_rightButtonIsDown)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_UP:
                {
                    // Use the last known cursor location while the mouse cursor is shown.
                    if (m_mouseCursor.getVisibility() == View.VISIBLE)
                    {
                        m_canvas.getCursor().copyTo(m_cursorLocation);
                        event.setLocation(m_cursorLocation.x, m_cursorLocation.y);
                    }
                    // The right button is released here only when a mouse reports the secondary button as pressed.
                    final boolean sendAsRightMouseButton = m_rightButtonIsDown && isMotionEventFromMouse(event) && event.getButtonState() == MotionEvent.BUTTON_SECONDARY;
                    // When both buttons are held, the left one is released unless a mouse still
                    // reports the secondary button. Each flag stays set if the dispatcher refuses
                    // the mouseUp.
                    if (!sendAsRightMouseButton && m_leftButtonIsDown)
                    {
                        m_leftButtonIsDown = !m_hid.mouseUp(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), 0);
                    }
                    else
                    {
                        m_rightButtonIsDown = !m_hid.mouseUp(event.getEventTime(), event.getMetaState(), event.getX(), event.getY(), MotionEvent.BUTTON_SECONDARY);
                    }
                    // Returns true for this ACTION_UP whichever button was released; all other
                    // unhandled actions return false below.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mouse hover sends absolute moves, and wheel events become scroll input; all other generic
     * motion is left unhandled.
     */
    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_HOVER_MOVE:
            {
                m_hid.mouseMoved(event.getEventTime(), event.getX(), event.getY());
                return true;
            }
            case MotionEvent.ACTION_SCROLL:
            {
                // getAxisValue needs API 12. On older versions the case falls through and the
                // event is reported as unhandled.
                if( Build.VERSION.SDK_INT >= 12)
                {
                    final float distanceX = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                    final float distanceY = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    // AXIS_VSCROLL is positive when the wheel turns up, so negating it gives the
                    // drag sign that sendApplicationScroll expects. One notch up from a mouse
                    // gives dy = -1, which sends +60.
                    sendApplicationScroll(event, distanceX, -distanceY);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits trackball motion by the larger axis; each axis is ignored for 500 ms after the other
     * was counted. Horizontal motion becomes DPAD arrow keys, and vertical motion goes to
     * trackballMoved.
     */
    @Override
    public boolean onTrackballEvent(@NonNull MotionEvent event)
    {
        if (Math.abs(event.getX()) > Math.abs(event.getY()))
        {
            // Horizontal trackball case
            boolean bSendTrackball = false;
            // A horizontal event counts only if no vertical event has been counted yet, or the
            // last one was more than 500 ms ago.
            if (m_lastVerticalTrackballEventTime != 0)
            {
                if ((event.getEventTime() - m_lastVerticalTrackballEventTime) > 500)
                    bSendTrackball = true;
            }
            else
                bSendTrackball = true;

            if (bSendTrackball)
            {
                // The flag is reused to mean that an arrow is due.
                bSendTrackball = false; // Reset the flag
                if (m_lastHorizontalTrackballEventTime != 0)
                {
                    // Example: horizontal events at 0, 100, 200, 300 and 400 ms give counts 1
                    // through 5, so the fifth sends one arrow and the count returns to 0. A gap of
                    // 500 ms or more restarts the count at 1.
                    if ((event.getEventTime() - m_lastHorizontalTrackballEventTime) < 500)
                    { // accumulate each movement, such that 5 clicks from the user will result in one fast-arrow simulation
                        m_horizontalTrackballClicks++;
                        if (m_horizontalTrackballClicks == 5)
                        {
                            bSendTrackball = true;
                            m_horizontalTrackballClicks = 0;
                        }
                    }
                    else
                        m_horizontalTrackballClicks = 1;
                }
                else
                    m_horizontalTrackballClicks = 1;
                // Updated only for events that passed the vertical gate above, so events held off
                // by it do not extend the run.
                m_lastHorizontalTrackballEventTime = event.getEventTime();
            }

            if (bSendTrackball)
            {
                final float dx = event.getX();
                if (dx != 0.0f)
                {
                    final long downTime = event.getEventTime();
                    // The sign of x picks the direction; the size of the motion does not change
                    // what is sent.
                    final int keyCode = (dx > 0) ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
                    final int metaState = event.getMetaState();
                    // Down and up go out with the same time and no character, as a single arrow
                    // keystroke.
                    m_hid.keyDown(downTime, keyCode, metaState, 0, -1); // NOTE: unicode not relevant
                    m_hid.keyUp(downTime, keyCode, metaState, 0, -1); // NOTE: unicode not relevant
                }
            }
        }
        else
        {
            // Vertical trackball case
            boolean bSendTrackball = false;
            // A vertical event counts only if no horizontal event has been counted yet, or the
            // last one was more than 500 ms ago.
            if (m_lastHorizontalTrackballEventTime != 0)
            {
                if ((event.getEventTime() - m_lastHorizontalTrackballEventTime) > 500)
                    bSendTrackball = true;
            }
            else
                bSendTrackball = true;

            if (bSendTrackball)
            {
                if (m_lastVerticalTrackballEventTime != 0)
                {
                    // The count cycles through 1, 2 and 3 and back to 0; a gap of 500 ms or more
                    // restarts it at 1.
                    if ((event.getEventTime() - m_lastVerticalTrackballEventTime) < 500)
                    { // count each movement, restarting after 3 clicks
                        m_verticalTrackballClicks++;
                        if (m_verticalTrackballClicks == 3)
                        {
                            m_verticalTrackballClicks = 0;
                        }
                    }
                    else
                        m_verticalTrackballClicks = 1;
                }
                else
                    m_verticalTrackballClicks = 1;
                // This timestamp is what holds off horizontal arrows for 500 ms after vertical
                // motion.
                m_lastVerticalTrackballEventTime = event.getEventTime();
            }

            // Every vertical event with nonzero y is sent, whether or not it passed the gate; the
            // gate only controls the timestamps.
            if (event.getY() != 0.0f)
                m_hid.trackballMoved(event.getEventTime(), event.getX(), event.getY(), event.getY());
        }
        // All trackball events are reported as handled, including horizontal ones that sent
        // nothing.
        return true;
    }

    /**
     * The filter chain returns the dispatcher to use for this event, or null, in which case the
     * key is reported unhandled. A down is followed at once by a keyPress carrying the character,
     * and that keyPress uses m_keyLocation rather than -1.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        final IAndroidHidDispatcher hid = m_hidFilter.wrapHid(event, m_hid);
        if (hid == null)
        {
            return false;
        }
        final long downTime = event.getEventTime();
        // The character is resolved with the event's own meta state; the filters may replace it or
        // change its key code.
        final int unicodeChar = event.getUnicodeChar();
        final int modifiers = event.getModifiers();
        hid.keyDown(downTime, event.getKeyCode(), modifiers, unicodeChar, -1);
        hid.keyPress(downTime, modifiers, unicodeChar, m_keyLocation);
        return true;
    }

    /**
     * Long presses are never handled; the repeated downs still arrive through onKeyDown.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        return false;
    }

    /**
     * Sends only the up; the keyPress for this key was already sent with its down.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        final IAndroidHidDispatcher hid = m_hidFilter.wrapHid(event, m_hid);
        if (hid == null)
        {
            return false;
        }
        hid.keyUp(event.getEventTime(), event.getKeyCode(), event.getModifiers(), event.getUnicodeChar(), -1);
        return true;
    }

    /**
     * Covers both kinds of multiple event: a repeated key code, and a character string carried
     * with KEYCODE_UNKNOWN. Each repeat or character is sent as a complete down, press and up at
     * the same time.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        final IAndroidHidDispatcher hid = m_hidFilter.wrapHid(event, m_hid);
        if (hid == null)
        {
            return false;
        }
        final long downTime = event.getEventTime();
        final int m_modifiers = event.getModifiers();
        // Example: key code A with repeatCount 3 sends three down, press and up triples. A
        // repeatCount of 0 sends nothing but still returns true.
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN)
        {
            final int m_unicodeChar = event.getUnicodeChar();
            for (int i = repeatCount; i > 0; i--)
            {
                hid.keyDown(downTime, keyCode, m_modifiers, m_unicodeChar, -1);
                hid.keyPress(downTime, m_modifiers, m_unicodeChar, -1);
                hid.keyUp(downTime, keyCode, m_modifiers, m_unicodeChar, -1);
            }
            return true;
        }

        // Example: the string "ab" gives six calls, three per character. Each uses KEYCODE_UNKNOWN
        // and key location 100, the same location that the IME filter uses for characters.
        final String s = event.getCharacters();
        for (int j = 0; j < s.length(); j++)
        {
            final char curChar = s.charAt(j);
            hid.keyDown(downTime, KeyEvent.KEYCODE_UNKNOWN, m_modifiers, curChar, 100);
            hid.keyPress(downTime, m_modifiers, curChar, 100);
            hid.keyUp(downTime, KeyEvent.KEYCODE_UNKNOWN, m_modifiers, curChar, 100);
        }
        return true;
    }

    /**
     * The larger axis wins, and equal nonzero distances go to the horizontal branch. Returns false
     * only when both distances are zero.
     */
    protected boolean sendApplicationScroll(MotionEvent event, float dx, float dy)
    {
        if (Math.abs(dy) > Math.abs(dx))
        {
            // A mouse sends a fixed step of 60 per event in the opposite sign of dy. A touch sends
            // -dy itself, so dy = -10 from a finger sends +10.
            if (isMotionEventFromMouse(event))
                m_hid.mouseWheelMoved(event.getEventTime(), event.getX(), event.getY(), (dy > 0) ? -60.0f : 60.0f);
            else
                m_hid.mouseWheelMoved(event.getEventTime(), event.getX(), event.getY(), -dy);
        }
        else if (dx != 0.0f)
        {
            // Horizontal motion sends one DPAD arrow per call, whatever the distance, with no
            // character.
            final long downTime = event.getEventTime();
            final int keyCode = dx>0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            final int metaState = event.getMetaState();
            m_hid.keyDown(downTime, keyCode, metaState, 0, -1);
            m_hid.keyUp(downTime, keyCode, metaState, 0, -1);
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Widens to long before multiplying, so squares of values above 46340 do not overflow int.
     */
    private static long square(int value)
    {
        return (long)value * value;
    }

    /**
     * Matches KeyCharacterMap.VIRTUAL_KEYBOARD and device id 0; several filters use this to treat
     * soft-keyboard input apart from hardware keys.
     */
    private static boolean isIMEDeviceId(int deviceId)
    {
        return deviceId == KeyCharacterMap.VIRTUAL_KEYBOARD || deviceId == 0;
    }

    /**
     * Matches Menu, the volume keys and Caps Lock. From Honeycomb on it also matches Sym, Num and
     * Function; before that it matches any modifier key. A match returns no next filter and
     * ignoreEvent is true, and the empty key methods below forward nothing.
     */
    private static HidFilter ignoreKey(@NonNull HidFilter... nextHidFilter)
    {
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);
            @Override
            protected boolean test(KeyEvent event)
            {
                final int keyCode = event.getKeyCode();
                return
                        keyCode == KeyEvent.KEYCODE_MENU ||
                                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
                                keyCode == KeyEvent.KEYCODE_CAPS_LOCK ||
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                                        keyCode == KeyEvent.KEYCODE_SYM ||
                                                keyCode == KeyEvent.KEYCODE_NUM ||
                                                keyCode == KeyEvent.KEYCODE_FUNCTION : KeyEvent.isModifierKey(keyCode));
            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return eventMatchesFilter ? null : m_nextHidFilter;
            }

            @Override
            protected boolean ignoreEvent(boolean eventMatchesFilter)
            {
                return eventMatchesFilter;
            }

            @Override
            public void keyPress(long downTime, int modifiers, int unicodeChar, int keyLocation)
            {
            }

            @Override
            public void keyDown(long downTime, int key, int modifiers, int unicodeChar, int keyLocation)
            {
            }

            @Override
            public void keyUp(long downTime, int key, int modifiers, int unicodeChar, int keyLocation)
            {
            }
        };
    }

    // Handles special keys and non-UNICODE characters reported from the software keyboard with modifiers set.
    private HidFilter imeInput(@NonNull CtxIntSupplier filterIMEModifiers, @NonNull HidFilter... nextHidFilter)
    {
        // Handles soft-keyboard keys that carry modifier flags. Modifier downs are held back as
        // pending, including fake ones made from the flags on a character key. Printable
        // characters then go out as bare KEYCODE_UNKNOWN keys with the modifiers dropped. Special
        // or non-printing keys first send the pending modifier downs, and their up sends the fake
        // modifier ups in reverse order.
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);
            // Down-time markers per modifier: 0 means not held, a positive value is the held-back
            // down time of a pending modifier, and this value means its down has already been
            // sent.
            private static final long STALE_EVENT_TIME = -1;
            private static final int NO_OF_MODIFIER_KEYS = 8;

            private long m_ctrlDownLeftEventTime;
            private long m_altLeftDownEventTime;
            private long m_metaLeftDownEventTime;
            private long m_shiftLeftDownEventTime;
            private long m_ctrlDownRightEventTime;
            private long m_altRightDownEventTime;
            private long m_metaRightDownEventTime;
            private long m_shiftRightDownEventTime;
            private boolean m_isSpecialKey;
            private int m_outgoingUpModifierFlags;
            // Queue of held-back modifier key codes in arrival order, sized for the eight left and
            // right modifier key codes.
            private int[] m_pendingModifierKeyCodes = new int[NO_OF_MODIFIER_KEYS];
            private int m_noOfPendingModifiers = 0;
            private int m_noOfFakeModifiers = 0;

            // Queues a key code only when its tracked time is 0, so a modifier that is already
            // pending or already sent is not queued again. The returned time becomes the new
            // tracked time either way.
            private long rememberModifier(int nextKeyCode, long nextDownKeyTime, long currentDownKeyTime)
            {
                // Queue the modifier as pending unless it is already known
                if (currentDownKeyTime == 0)
                {
                    m_pendingModifierKeyCodes[m_noOfPendingModifiers] = nextKeyCode;
                    m_noOfPendingModifiers++;
                }
                return nextDownKeyTime;
            }

            // Counts a fake modifier only if that modifier is not already known. The fake ones sit
            // at the end of the pending queue, which is where the up loop in keyUp reads them
            // from.
            private long fakeModifier(int nextKeyCode, long nextDownKeyTime, long currentDownKeyTime)
            {
                // Remember modifier ignored and add a fake key which need not be sent
                if (currentDownKeyTime == 0)
                {
                    m_noOfFakeModifiers++;
                    currentDownKeyTime = rememberModifier(nextKeyCode, nextDownKeyTime, currentDownKeyTime);
                }
                return currentDownKeyTime;
            }

            @Override
            protected boolean test(KeyEvent event)
            {
                // Non-IME events, or any nonzero value from the supplier, leave this filter
                // unmatched. m_isSpecialKey then keeps its previous value.
                if (!isIMEDeviceId(event.getDeviceId()) || filterIMEModifiers.getAsInt() != 0)
                {
                    return false;
                }
                final int keyCode = event.getKeyCode();
                // Tab, Space and the Enter keys always take the special-key path, even though they
                // produce a character. The flag is set here and read by keyDown and keyUp for the
                // same event.
                m_isSpecialKey = keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;

                // Fake modifiers are made only from the down of a non-modifier key. Example: a
                // soft-keyboard Ctrl+Left arrow down with META_CTRL_LEFT_ON queues CTRL_LEFT as
                // one fake modifier.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT &&
                        keyCode != KeyEvent.KEYCODE_ALT_LEFT && keyCode != KeyEvent.KEYCODE_ALT_RIGHT &&
                        keyCode != KeyEvent.KEYCODE_META_LEFT && keyCode != KeyEvent.KEYCODE_META_RIGHT &&
                        keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT)
                {
                    final int modifiers = event.getModifiers();
                    final long downTime = event.getEventTime();

                    // Each modifier is checked by its side-specific flag, so a generic flag such
                    // as META_CTRL_ON alone queues nothing.
                    if (isModifierPressed(modifiers, KeyEvent.META_CTRL_LEFT_ON))
                        m_ctrlDownLeftEventTime = fakeModifier(KeyEvent.KEYCODE_CTRL_LEFT, downTime, m_ctrlDownLeftEventTime);
                    if (isModifierPressed(modifiers, KeyEvent.META_ALT_LEFT_ON))
                        m_altLeftDownEventTime = fakeModifier(KeyEvent.KEYCODE_ALT_LEFT, downTime, m_altLeftDownEventTime);
                    if (isModifierPressed(modifiers, KeyEvent.META_META_LEFT_ON))
                        m_metaLeftDownEventTime = fakeModifier(KeyEvent.KEYCODE_META_LEFT, downTime, m_metaLeftDownEventTime);
                    if (isModifierPressed(modifiers, KeyEvent.META_SHIFT_LEFT_ON))
                        m_shiftLeftDownEventTime = fakeModifier(KeyEvent.KEYCODE_SHIFT_LEFT, downTime, m_shiftLeftDownEventTime);

                    if (isModifierPressed(modifiers, KeyEvent.META_CTRL_RIGHT_ON))
                        m_ctrlDownRightEventTime = fakeModifier(KeyEvent.KEYCODE_CTRL_RIGHT, downTime, m_ctrlDownRightEventTime);
                    if (isModifierPressed(modifiers, KeyEvent.META_ALT_RIGHT_ON))
                        m_altRightDownEventTime = fakeModifier(KeyEvent.KEYCODE_ALT_RIGHT, downTime, m_altRightDownEventTime);
                    if (isModifierPressed(modifiers, KeyEvent.META_META_RIGHT_ON))
                        m_metaRightDownEventTime = fakeModifier(KeyEvent.KEYCODE_META_RIGHT, downTime, m_metaRightDownEventTime);
                    if (isModifierPressed(modifiers, KeyEvent.META_SHIFT_RIGHT_ON))
                        m_shiftRightDownEventTime = fakeModifier(KeyEvent.KEYCODE_SHIFT_RIGHT, downTime, m_shiftRightDownEventTime);
                }
                // Every IME event matches and passes on to the next filter, so the key methods
                // below rewrite it and nothing is dropped by the chain.
                return true;
            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return m_nextHidFilter;
            }

            @Override
            public void keyDown(long eventTime, int key, int modifiers, int unicodeChar, int keyLocation)
            {
                // Example: Shift plus 'a' from the soft keyboard sends 'A' as KEYCODE_UNKNOWN at
                // location 100, and every modifier time, queue entry and count is reset, so no
                // modifier down or up reaches the session.
                if (unicodeChar > 0 && !m_isSpecialKey)
                {
                    /* IKM special character handling: Action to handle when UNICODE character is pressed with shift/ctrl/alt/meta:
                         - Send a KEY_UNKNOWN event with UNICODE character.
                         - Ignore key up from modifier key (not relevant here)
                         - Ignore key down from modifier key (not relevant here)
                    */
                    super.keyDown(eventTime, KeyEvent.KEYCODE_UNKNOWN, modifiers, unicodeChar, 100);
                    super.keyPress(eventTime, modifiers, unicodeChar, 100);
                    // Resets all eight markers to 0, so any later up of these modifiers takes the
                    // pending-removal branch in keyUp.
                    m_shiftRightDownEventTime = m_metaRightDownEventTime = m_altRightDownEventTime = m_ctrlDownRightEventTime = m_shiftLeftDownEventTime =
                        m_metaLeftDownEventTime = m_altLeftDownEventTime = m_ctrlDownLeftEventTime = 0;
                    // Clear outgoing modifiers as unicode character is treated as plain character
                    m_outgoingUpModifierFlags = 0;
                    m_noOfPendingModifiers = m_noOfFakeModifiers = 0;
                }
                else
                {
                    /* IKM special character handling: Action to handle when user presses special key or non-UNICODE key with shift/ctrl/alt/meta:
                       - Send pending (suppressed) modifier key downs
                       - Send the keyDown event
                     */
                    switch (key)
                    {
                        // A modifier down is never sent here; it is only queued with its time
                        // until a non-modifier key arrives.
                        case KeyEvent.KEYCODE_CTRL_LEFT:
                            m_ctrlDownLeftEventTime = rememberModifier(key, eventTime, m_ctrlDownLeftEventTime);
                            break;
                        case KeyEvent.KEYCODE_ALT_LEFT:
                            m_altLeftDownEventTime = rememberModifier(key, eventTime, m_altLeftDownEventTime);
                            break;
                        case KeyEvent.KEYCODE_META_LEFT:
                            m_metaLeftDownEventTime = rememberModifier(key, eventTime, m_metaLeftDownEventTime);
                            break;
                        case KeyEvent.KEYCODE_SHIFT_LEFT:
                            m_shiftLeftDownEventTime = rememberModifier(key, eventTime, m_shiftLeftDownEventTime);
                            break;
                        case KeyEvent.KEYCODE_CTRL_RIGHT:
                            m_ctrlDownRightEventTime = rememberModifier(key, eventTime, m_ctrlDownRightEventTime);
                            break;
                        case KeyEvent.KEYCODE_ALT_RIGHT:
                            m_altRightDownEventTime = rememberModifier(key, eventTime, m_altRightDownEventTime);
                            break;
                        case KeyEvent.KEYCODE_META_RIGHT:
                            m_metaRightDownEventTime = rememberModifier(key, eventTime, m_metaRightDownEventTime);
                            break;
                        case KeyEvent.KEYCODE_SHIFT_RIGHT:
                            m_shiftRightDownEventTime = rememberModifier(key, eventTime, m_shiftRightDownEventTime);
                            break;
                        default:
                            // Sends each pending modifier down in queue order with a growing meta
                            // state, using the time it was held back at, then marks it as sent.
                            // Example: pending [CTRL_LEFT, SHIFT_LEFT] sends Ctrl down with the
                            // Ctrl bits, then Shift down with Ctrl and Shift bits.
                            int metaState = 0;
                            for (int i = 0; i < m_noOfPendingModifiers; i++)
                            {
                                final int keyCode = m_pendingModifierKeyCodes[i];
                                switch (m_pendingModifierKeyCodes[i])
                                {
                                    case KeyEvent.KEYCODE_CTRL_LEFT:
                                        metaState |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
                                        super.keyDown(m_ctrlDownLeftEventTime, keyCode, metaState, unicodeChar, keyLocation);
                                        m_ctrlDownLeftEventTime = STALE_EVENT_TIME;
                                        break;
                                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                                        metaState |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_RIGHT_ON;
                                        super.keyDown(m_ctrlDownRightEventTime, keyCode, metaState, unicodeChar, keyLocation);
                                        m_ctrlDownRightEventTime = STALE_EVENT_TIME;
                                        break;
                                    case KeyEvent.KEYCODE_ALT_LEFT:
                                        metaState |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
                                        super.keyDown(m_altLeftDownEventTime, keyCode, metaState, unicodeChar, keyLocation);
                                        m_altLeftDownEventTime = STALE_EVENT_TIME;
                                        break;
                                    case KeyEvent.KEYCODE_ALT_RIGHT:
                                        metaState |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON;
                                        super.keyDown(m_altRightDownEventTime, keyCode, metaState, unicodeChar, keyLocation);
                                        m_altRightDownEventTime = STALE_EVENT_TIME;
                                        break;
                                    case KeyEvent.KEYCODE_META_LEFT:
                                        metaState |= KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON;
                                        super.keyDown(m_metaLeftDownEventTime, keyCode, metaState, unicodeChar, keyLocation);
                                        m_metaLeftDownEventTime = STALE_EVENT_TIME;
                                        break;
                                    case KeyEvent.KEYCODE_META_RIGHT:
                                        metaState |= KeyEvent.META_META_ON | KeyEvent.META_META_RIGHT_ON;
                                        super.keyDown(m_metaRightDownEventTime, keyCode, metaState, unicodeChar, keyLocation);
                                        m_metaRightDownEventTime = STALE_EVENT_TIME;
                                        break;
                                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                                        metaState |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
                                        super.keyDown(m_shiftLeftDownEventTime, keyCode, metaState, unicodeChar, keyLocation);
                                        m_shiftLeftDownEventTime = STALE_EVENT_TIME;
                                        break;
                                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                                        metaState |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_RIGHT_ON;
                                        super.keyDown(m_shiftRightDownEventTime, keyCode, metaState, unicodeChar, keyLocation);
                                        m_shiftRightDownEventTime = STALE_EVENT_TIME;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The key's own keyPress is sent here, right after its down, because
                            // this filter's keyPress override sends nothing.
                            super.keyDown(eventTime, key, modifiers, unicodeChar, keyLocation);
                            super.keyPress(eventTime, modifiers, unicodeChar, keyLocation);
                            break;
                    }
                }
            }

            // Empty so that the keyPress that follows each down in onKeyDown is not sent a second
            // time; keyDown has already sent it, or has dropped it for a modifier.
            @Override
            public void keyPress(long downTime, int modifiers, int unicodeChar, int keyLocation)
            {
            }

            @Override
            public void keyUp(long eventTime, int key, int modifiers, int unicodeChar, int keyLocation)
            {
                // Matches the rewrite in keyDown: the up of a printable character also goes out as
                // KEYCODE_UNKNOWN at location 100.
                if (unicodeChar > 0 && !m_isSpecialKey)
                {
                    super.keyUp(eventTime, KeyEvent.KEYCODE_UNKNOWN, modifiers, unicodeChar, 100);
                }
                else
                {
                    // True when this modifier's down was already sent, so its up must be sent as
                    // well; otherwise the down is still pending and only needs removing from the
                    // queue.
                    final boolean downModifierAgumented;
                    switch (key)
                    {
                        case KeyEvent.KEYCODE_CTRL_LEFT:
                            downModifierAgumented = m_ctrlDownLeftEventTime == STALE_EVENT_TIME;
                            m_ctrlDownLeftEventTime = 0;
                            break;
                        case KeyEvent.KEYCODE_ALT_LEFT:
                            downModifierAgumented = m_altLeftDownEventTime == STALE_EVENT_TIME;
                            m_altLeftDownEventTime = 0;
                            break;
                        case KeyEvent.KEYCODE_META_LEFT:
                            downModifierAgumented = m_metaLeftDownEventTime == STALE_EVENT_TIME;
                            m_metaLeftDownEventTime = 0;
                            break;
                        case KeyEvent.KEYCODE_SHIFT_LEFT:
                            downModifierAgumented = m_shiftLeftDownEventTime == STALE_EVENT_TIME;
                            m_shiftLeftDownEventTime = 0;
                            break;
                        case KeyEvent.KEYCODE_CTRL_RIGHT:
                            downModifierAgumented = m_ctrlDownRightEventTime == STALE_EVENT_TIME;
                            m_ctrlDownRightEventTime = 0;
                            break;
                        case KeyEvent.KEYCODE_ALT_RIGHT:
                            downModifierAgumented = m_altRightDownEventTime == STALE_EVENT_TIME;
                            m_altRightDownEventTime = 0;
                            break;
                        case KeyEvent.KEYCODE_META_RIGHT:
                            downModifierAgumented = m_metaRightDownEventTime == STALE_EVENT_TIME;
                            m_metaRightDownEventTime = 0;
                            break;
                        case KeyEvent.KEYCODE_SHIFT_RIGHT:
                            downModifierAgumented = m_shiftRightDownEventTime == STALE_EVENT_TIME;
                            m_shiftRightDownEventTime = 0;
                            break;
                        default:
                            super.keyUp(eventTime, key, modifiers, unicodeChar, keyLocation);
                            // Starts the outgoing meta state from the non-modifier key's up; each
                            // modifier up sent below then removes its own bits.
                            m_outgoingUpModifierFlags = modifiers;
                            // Send pending up events for fake modifiers
                            for (int i = m_noOfPendingModifiers; i > (m_noOfPendingModifiers - m_noOfFakeModifiers); i--)
                                keyUp(eventTime, m_pendingModifierKeyCodes[i-1], m_outgoingUpModifierFlags, unicodeChar, keyLocation);
                            m_noOfFakeModifiers = m_noOfPendingModifiers = 0;
                            return;
                    }
                    // Clears this modifier's generic and side bits, and normalizeMetaState tidies
                    // what remains, so the up reports only the modifiers still held.
                    if (downModifierAgumented)
                    {
                        m_outgoingUpModifierFlags = KeyEvent.normalizeMetaState(m_outgoingUpModifierFlags & ~getModifiersByKeyCode(key));
                        super.keyUp(eventTime, key, m_outgoingUpModifierFlags, unicodeChar, keyLocation);
                    }
                    else
                    {
                        // Remove key code from list of pending modifiers
                        for (int i = 0; i < m_noOfPendingModifiers; i++)
                        {
                            // Removes the first matching entry by shifting later entries left; the
                            // inner loop reuses i, so the outer loop ends after that.
                            if (m_pendingModifierKeyCodes[i] == key)
                            {
                                m_noOfPendingModifiers--;
                                for (;i < m_noOfPendingModifiers; i++)
                                    m_pendingModifierKeyCodes[i] = m_pendingModifierKeyCodes[i+1];
                            }
                        }
                    }
                }
            }
        };
    }

    // Maps Ctrl+Alt+Insert to Ctrl+Alt+Forward-Delete
    private static HidFilter mapCtrlAltInsertToCtrlAltDel(@NonNull HidFilter... nextHidFilter)
    {
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);

            @Override
            public boolean test(KeyEvent event)
            {
                // Both the generic Ctrl and Alt bits must be set; Shift or other modifiers may be
                // set too.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                        event.getKeyCode() == KeyEvent.KEYCODE_INSERT && isModifierPressed(event.getModifiers(), (KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON));
            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return m_nextHidFilter;
            }

            // Only the key code changes, to KEYCODE_FORWARD_DEL; modifiers, character and location
            // pass on unchanged, and keyPress is not overridden.
            @Override
            public void keyDown(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
            {
                super.keyDown(eventTime, KeyEvent.KEYCODE_FORWARD_DEL, modifiers, unicodeChar, keyLocation);
            }

            @Override
            public void keyUp(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
            {
                super.keyUp(eventTime, KeyEvent.KEYCODE_FORWARD_DEL, modifiers, unicodeChar, keyLocation);
            }
        };
    }

    /**
     * Rewrites a key whose scan code equals m_hangeulKeyScanCode. The match uses the hardware scan
     * code, not the Android key code, and 0 turns it off.
     */
    private HidFilter mapHangulToRightAlt(@NonNull HidFilter... nextHidFilter)
    {
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);
            @Override
            public boolean test(KeyEvent event)
            {
                return (m_hangeulKeyScanCode != 0) && (m_hangeulKeyScanCode == event.getScanCode());
            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return m_nextHidFilter;
            }

            // Down and up both become KEYCODE_ALT_RIGHT with the original modifiers and character;
            // keyPress passes unchanged.
            @Override
            public void keyDown(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
            {
                super.keyDown(eventTime, KeyEvent.KEYCODE_ALT_RIGHT, modifiers, unicodeChar, keyLocation);
            }

            @Override
            public void keyUp(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
            {
                super.keyUp(eventTime, KeyEvent.KEYCODE_ALT_RIGHT, modifiers, unicodeChar, keyLocation);
            }
        };
    }

    /**
     * When the flag is off, no filter is added and the next filter is returned in its place.
     */
    private HidFilter mapBackFromMouseToRightClick(boolean enable, @NonNull HidFilter... nextHidFilter)
    {
        HidFilter filter = getFirstFilter(nextHidFilter);
        if (enable)
        {
            final HidFilter nextFilterFinal = filter;
            filter = new HidFilter()
            {
                @Override
                protected boolean test(KeyEvent event)
                {
                    // Only back keys from a pointer source match; a back key from the keyboard or
                    // the device's navigation key is left alone.
                    return isKeyEventFromPointer(event) && event.getKeyCode() == KeyEvent.KEYCODE_BACK;
                }

                @Override
                protected HidFilter getNextFilter(boolean eventMatchesFilter)
                {
                    return nextFilterFinal;
                }

                // Calls m_hid directly at the cursor position instead of forwarding the key. A
                // second down while the right button is already held, such as a key repeat, sends
                // nothing.
                @Override
                public void keyDown(long eventTime, int key, int modifiers, int unicodeChar, int keyLocation)
                {
                    if (!m_rightButtonIsDown)
                    {
                        m_canvas.getCursor().copyTo(m_cursorLocation);
                        m_rightButtonIsDown = m_hid.mouseDown(eventTime, modifiers, m_cursorLocation.x, m_cursorLocation.y,
                                MotionEvent.BUTTON_SECONDARY);
                    }
                }

                @Override
                public void keyPress(long eventTime, int modifiers, int unicodeChar, int keyLocation)
                {
                }

                // Releases only a right button that is still held, whether it was pressed here or
                // by touch, and keeps the flag set if the dispatcher refuses the up.
                @Override
                public void keyUp(long eventTime, int key, int modifiers, int unicodeChar, int keyLocation)
                {
                    if (m_rightButtonIsDown)
                    {
                        m_canvas.getCursor().copyTo(m_cursorLocation);
                        m_rightButtonIsDown = !m_hid.mouseUp(eventTime, modifiers, m_cursorLocation.x, m_cursorLocation.y,
                                MotionEvent.BUTTON_SECONDARY);
                    }
                }
            };
        }

        return filter;
    }

    /**
     * Turns back and forward keys from a pointer device into mouse button presses at the cursor,
     * passing button 3 for back and 4 for forward. The shared button flags are not changed, and
     * keyPress is dropped.
     */
    private HidFilter mapBackForwardMouseButtons(HidFilter... nextHidFilter)
    {
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);
            @Override
            protected boolean test(KeyEvent event)
            {
                final int keyCode = event.getKeyCode();
                final int action = event.getAction();
                return isKeyEventFromPointer(event) && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_FORWARD) &&
                        (action == KeyEvent.ACTION_UP || action == KeyEvent.ACTION_DOWN);
            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return m_nextHidFilter;
            }

            @Override
            public void keyDown(long eventTime, int key, int modifiers, int unicodeChar, int keyLocation)
            {
                m_canvas.getCursor().copyTo(m_cursorLocation);
                super.mouseDown(eventTime, modifiers, m_cursorLocation.x, m_cursorLocation.y,
                        key == KeyEvent.KEYCODE_BACK ? 3 : 4);
            }

            @Override
            public void keyPress(long eventTime, int modifiers, int unicodeChar, int keyLocation)
            {
            }

            @Override
            public void keyUp(long eventTime, int key, int modifiers, int unicodeChar, int keyLocation)
            {
                m_canvas.getCursor().copyTo(m_cursorLocation);
                super.mouseUp(eventTime, modifiers, m_cursorLocation.x, m_cursorLocation.y,
                        key == KeyEvent.KEYCODE_BACK ? 3 : 4);
            }
        };
    }

    // Sends the Ctrl+Space down and press when only its up event arrives from a non-IME device
    private static HidFilter fixMissingCtrlSpaceDown(@NonNull HidFilter... nextHidFilter)
    {
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);
            private long m_downTime;

            @Override
            protected boolean test(KeyEvent event)
            {
                // Stores the down time from every event it tests, so keyUp can send a down at the
                // time the key was first pressed.
                m_downTime = event.getDownTime();
                return event.getAction() == KeyEvent.ACTION_UP && !isIMEDeviceId(event.getDeviceId()) &&
                        event.getKeyCode() == KeyEvent.KEYCODE_SPACE && isModifierPressed(event.getModifiers(), KeyEvent.META_CTRL_ON);

            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return m_nextHidFilter;
            }

            // Only keyUp is overridden, so matching key downs pass unchanged; the up is expanded
            // into down, press and up.
            @Override
            public void keyUp(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
            {
                super.keyDown(m_downTime, keyCode, modifiers, unicodeChar, keyLocation);
                super.keyPress(m_downTime, modifiers, unicodeChar, keyLocation);
                super.keyUp(eventTime, keyCode, modifiers, unicodeChar, keyLocation);
            }
        };
    }

    // Suppresses modifier key up events that still report their own modifier as pressed
    private static HidFilter removeExtraModifierUp(HidFilter... nextHidFilter)
    {
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);
            @Override
            protected boolean test(KeyEvent event)
            {
                final int keyCode = event.getKeyCode();
                final int modifiers = event.getModifiers();
                // Example: a hardware SHIFT_LEFT up whose meta state still has META_SHIFT_LEFT_ON
                // matches, returns no next filter, and is sent nowhere by the empty keyUp. IME
                // events never match.
                return event.getAction() == KeyEvent.ACTION_UP && !isIMEDeviceId(event.getDeviceId()) &&
                        (keyCode == KeyEvent.KEYCODE_CTRL_LEFT && isModifierPressed(modifiers, KeyEvent.META_CTRL_LEFT_ON) ||
                                keyCode == KeyEvent.KEYCODE_CTRL_RIGHT && isModifierPressed(modifiers, KeyEvent.META_CTRL_RIGHT_ON) ||
                                keyCode == KeyEvent.KEYCODE_ALT_LEFT && isModifierPressed(modifiers, KeyEvent.META_ALT_LEFT_ON) ||
                                keyCode == KeyEvent.KEYCODE_ALT_RIGHT && isModifierPressed(modifiers, KeyEvent.META_ALT_RIGHT_ON) ||
                                keyCode == KeyEvent.KEYCODE_META_LEFT && isModifierPressed(modifiers, KeyEvent.META_META_LEFT_ON) ||
                                keyCode == KeyEvent.KEYCODE_META_RIGHT && isModifierPressed(modifiers, KeyEvent.META_META_RIGHT_ON) ||
                                keyCode == KeyEvent.KEYCODE_SHIFT_LEFT && isModifierPressed(modifiers, KeyEvent.META_SHIFT_LEFT_ON) ||
                                keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT && isModifierPressed(modifiers, KeyEvent.META_SHIFT_RIGHT_ON));

            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return eventMatchesFilter ? null : m_nextHidFilter;
            }

            @Override
            public void keyUp(long eventTime, int keyCode, int modifiers, int unicodeChar, int keyLocation)
            {
            }
        };
    }

    /**
     * For a hardware key used with Ctrl or Meta, or with Alt when it produces no character, the
     * keyPress is sent with the character the key gives under Shift alone, or under no modifiers
     * at all. Downs and ups pass unchanged.
     */
    private static HidFilter fixShiftUnicode(HidFilter... nextHidFilter)
    {
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);
            // Set by test and read by keyPress for the same event.
            private int m_unicodeChar;

            @Override
            protected boolean test(KeyEvent event)
            {
                final int modifiers = event.getModifiers();

                // Applies only with Ctrl or Meta pressed, or with Alt pressed when no character is produced.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
                        ((modifiers & KeyEvent.META_CTRL_ON) == 0 &&
                                !((modifiers & KeyEvent.META_ALT_ON) != 0 &&
                                        event.getUnicodeChar() == '\0') &&
                                (modifiers & KeyEvent.META_META_ON) == 0))
                {
                    return false;
                }

                final int keyCode = event.getKeyCode();

                // Example: Ctrl+Shift+A presses 'A' and Ctrl+A presses 'a', whatever character the
                // event reports under Ctrl. If the key itself is Ctrl, Alt or Shift, the
                // no-modifier character is used.
                if ((modifiers & KeyEvent.META_SHIFT_ON) != 0 && (keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT &&
                        keyCode != KeyEvent.KEYCODE_ALT_LEFT && keyCode != KeyEvent.KEYCODE_ALT_RIGHT && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT))
                    m_unicodeChar = event.getUnicodeChar(KeyEvent.META_SHIFT_ON);
                else
                    m_unicodeChar = event.getUnicodeChar(0);

                return true;
            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return m_nextHidFilter;
            }

            @Override
            public void keyPress(long eventTime, int modifiers, int unicodeChar, int keyLocation)
            {
                super.keyPress(eventTime, modifiers, m_unicodeChar, keyLocation);
            }
        };
    }

    /**
     * This particular filter is used to handle dead keys. The key press of a dead
     * key is sent as the corresponding combining character.
     */
    private HidFilter deadKeys(HidFilter... nextHidFilter)
    {
        // Set by this filter's test, a match returns no next filter.
        return new HidFilter()
        {
            private final HidFilter m_nextHidFilter = getFirstFilter(nextHidFilter);

            @Override
            protected boolean test(KeyEvent event)
            {
                // Matches any event whose character carries the COMBINING_ACCENT flag.
                return (event.getUnicodeChar() & KeyCharacterMap.COMBINING_ACCENT) != 0;
            }

            @Override
            protected HidFilter getNextFilter(boolean eventMatchesFilter)
            {
                return eventMatchesFilter ? null : m_nextHidFilter;
            }

            @Override
            public void keyPress(long downTime, int modifiers, int unicodeChar, int keyLocation)
            {
                // Masking removes the dead-key flag and leaves the accent character, which is then
                // mapped to its combining mark.
                final int keyWithoutDeadKeyMask = (unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK);
                final int unicodeForKey;
                switch ((char)keyWithoutDeadKeyMask)
                {
                    case '`':
                        unicodeForKey = 0x0300; // COMBINING_GRAVE_ACCENT;
                        break;
                    case '\'':
                        unicodeForKey = 0x0301; // COMBINING_ACUTE_ACCENT;
                        break;
                    case '~':
                        unicodeForKey = 0x0303; // COMBINING_TILDE;
                        break;
                    case '"':
                        unicodeForKey = 0x030b; // COMBINING_DOUBLE_ACUTE_ACCENT;
                        break;
                    case '^':
                        unicodeForKey = 0x0302; // COMBINING_CIRCUMFLEX_ACCENT;
                        break;
                    // Accents without a mapping are sent with the original value, flag bit
                    // included.
                    default:
                        unicodeForKey = unicodeChar;
                        break;
                }
                // Modifiers are sent as 0, so the combining mark goes out with no Shift or other
                // modifier.
                super.keyPress(downTime, 0, unicodeForKey, keyLocation);
            }
        };
    }

    /**
     * Null or empty input gives null, which is how fixShiftUnicode, called with no arguments, ends
     * the chain.
     */
    private static HidFilter getFirstFilter(HidFilter... hidFilters)
    {
        return hidFilters != null && hidFilters.length > 0 ? hidFilters[0] : null;
    }

    /**
     * Every bit of modifierKey must be set. Example: testing META_CTRL_ON | META_ALT_ON against a
     * state with only Ctrl gives false.
     */
    private static boolean isModifierPressed(int modifiers, int modifierKey)
    {
        return (modifiers & modifierKey) == modifierKey;
    }

    /**
     * Tests the pointer source class bits, which mice and touch sources share.
     */
    private static boolean isKeyEventFromPointer(final KeyEvent event)
    {
        return (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == InputDevice.SOURCE_CLASS_POINTER;
    }

    private static boolean isMotionEventFromMouse(final MotionEvent event)
    {
        // Needs API 14, because getToolType is not available before it; earlier versions always
        // return false. A stylus counts as a mouse, and only the first pointer's tool type is
        // checked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (
                (event.getSource() & (InputDevice.SOURCE_CLASS_POINTER | InputDevice.SOURCE_MOUSE)) ==
                        (InputDevice.SOURCE_CLASS_POINTER | InputDevice.SOURCE_MOUSE) ||
                        event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE ||
                        event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS);
    }

    /**
     * Returns the meta state flags set by the given modifier key.
     */
    private static int getModifiersByKeyCode(int keyCode)
    {
        // The IME filter removes these bits from the outgoing meta state when a modifier up is
        // sent; any other key code gives 0 and removes nothing.
        final int result;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_CTRL_LEFT:
                result = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
                break;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                result = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_RIGHT_ON;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
                result = KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                result = KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON;
                break;
            case KeyEvent.KEYCODE_META_LEFT:
                result = KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON;
                break;
            case KeyEvent.KEYCODE_META_RIGHT:
                result = KeyEvent.META_META_ON | KeyEvent.META_META_RIGHT_ON;
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                result = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                result = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_RIGHT_ON;
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * Wraps the listener so that key events generated by pointer devices are
     * not passed to it.
     *
     * @param onKeyListener
     *            OnKeyListener instance potentially receiving key events
     *            from pointer devices
     * @return wrapper of the listener which filters out those events
     */
    public static View.OnKeyListener skipEventsFromPointer(View.OnKeyListener onKeyListener)
    {
        return new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Events from pointer sources return false without calling the wrapped listener,
                // so they go on to normal view handling.
                return !isKeyEventFromPointer(event) && onKeyListener.onKey(v, keyCode, event);
            }
        };
    }

}
