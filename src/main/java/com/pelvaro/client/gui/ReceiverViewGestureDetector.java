package com.pelvaro.client.gui;

import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.pelvaro.client.FeatureFlag.HdxFeatureFlagManager;
import com.pelvaro.client.hdxcast.IHubScreen;
import com.pelvaro.client.util.CtxIntSupplier;

/**
 * Provides viewport gesture responses for fling and scroll actions
 */
public class ReceiverViewGestureDetector implements CustomGestureDetector.OnCustomGestureListener {
    private final IViewportFlingController m_viewportFlingController;
    private final IViewportScrollController m_viewportScrollController;
    private final ReceiverViewActivity.CursorLocation m_cursorLocation;
    private final View m_cursor;
    private final View m_clickTimeoutOverlay;
    private final View m_mouseFeedbackOverlay;
    private final Animation m_fadeInAnimation;
    private final CtxIntSupplier m_displayWidth;

    /**
     * @param viewportFlingController interface implementation that controls viewport fling behaviour
     * @param viewportScrollController interface implementation that controls viewport scroll behaviour
     * @param cursorLocation view instance for cursor location
     * @param cursor overlay view resembling cursor
     * @param clickTimeoutOverlay overlay view indicating that further input will enable left click
     * @param mouseFeedbackOverlay overlay fading after single click
     * @param mouseFeedbackAnimation fade animation
     * @param displayWidth display size
     */
    public ReceiverViewGestureDetector(@NonNull IViewportFlingController viewportFlingController,
                                       @NonNull IViewportScrollController viewportScrollController,
                                       @NonNull ReceiverViewActivity.CursorLocation cursorLocation,
                                       @NonNull View cursor,
                                       @NonNull View clickTimeoutOverlay,
                                       @NonNull View mouseFeedbackOverlay,
                                       @NonNull Animation mouseFeedbackAnimation,
                                       @NonNull CtxIntSupplier displayWidth) {
        m_viewportFlingController = viewportFlingController;
        m_viewportScrollController = viewportScrollController;
        m_cursorLocation = cursorLocation;
        m_cursor = cursor;
        m_clickTimeoutOverlay = clickTimeoutOverlay;
        m_mouseFeedbackOverlay = mouseFeedbackOverlay;
        m_fadeInAnimation = mouseFeedbackAnimation;
        m_displayWidth = displayWidth;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Any new touch hides the click-timeout overlay.
        if (m_clickTimeoutOverlay.getVisibility() != View.GONE) {
            m_clickTimeoutOverlay.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) m_mouseFeedbackOverlay.getLayoutParams();

        // Touch coordinates are truncated to whole pixels.
        int xClick = (int) event.getX();
        int yClick = (int) event.getY();

        // Calculate new layout margins
        layoutParams.leftMargin = xClick - (layoutParams.width / 2);
        // Right and bottom margins are set to the touch position plus half the size, not the
        // distance to the far edge.
        layoutParams.rightMargin = xClick + (layoutParams.width / 2);
        layoutParams.topMargin = yClick - (layoutParams.height / 2);
        layoutParams.bottomMargin = yClick + (layoutParams.height / 2);

        // Reapply layout
        m_mouseFeedbackOverlay.requestLayout();
        m_mouseFeedbackOverlay.startAnimation(m_fadeInAnimation);

        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        //show cursor before showing clicking timeout
        if(m_cursor.getVisibility() != View.VISIBLE){
            //reset cursor position
            m_cursorLocation.setLocation((int) event.getX(), (int)event.getY());
        }

        m_clickTimeoutOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (m_clickTimeoutOverlay.getVisibility() != View.GONE) {
            m_clickTimeoutOverlay.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent event, float distanceX, float distanceY) {
        if (m_clickTimeoutOverlay.getVisibility() != View.GONE) {
            m_clickTimeoutOverlay.setVisibility(View.GONE);
        }
		
		// Compares identity with the null-object event, so only synthetic scrolls move the
		// viewport.
		if(event == IEventMapper.s_nullEvent)
		{
            m_viewportScrollController.scroll(distanceX, distanceY);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                           float velocityY) {

        // Only the start event goes to the fling controller; the end event is unused.
        return m_viewportFlingController.fling(event1, velocityX, velocityY);
    }

    @Override
    public boolean onTwoFingerSwipe(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1,
                                    MotionEvent e2, float velocityX0, float velocityY0, float velocityX1,
                                    float velocityY1) {
        boolean isHandled = false;
        // Needs the feature flag (default on), a downward swipe and an active hub screen.
        // Otherwise the swipe is left unhandled.
        if(HdxFeatureFlagManager.getInstance().IsFeatureEnabled("rfandroid_workspace_hub", true)
                && direction == CustomGestureDetector.MultiFingerGestureDirection.DOWN
                && IHubScreen.Factory.getInstance()!=null) {
            IHubScreen.Factory.getInstance().stopCasting(true);
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public boolean onTwoFingerScroll(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1,
                                     MotionEvent e2, float distance) {
        return false;
    }

    @Override
    public boolean onTwoFingerTap(MotionEvent event) {
        if (m_cursor.getVisibility() != View.VISIBLE) {
            //get location of each finger in the motionEvent
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);

            //get distance between the two fingers
            double d = Math.sqrt(Math.pow((x1 - x0), 2) + Math.pow((y1 - y0), 2));

            //find the midpoint
            float x2 = (x0 + x1)/2;
            float y2 = (y0 + y1)/2;

            //get arctangent of the slope between the fingers--then use Sin and Cos to calculate the offset for x and y based on d
            double theta = Math.atan((y1 - y0) / (x1 - x0));

            // Places the cursor one finger-distance from the midpoint, perpendicular to the finger
            // line. For a horizontal pair 100 px apart, theta is 0, so the cursor is 100 px above
            // the midpoint.
            double offsetX = Math.sin(theta) * d;
            double offsetY = Math.cos(theta) * d;

            double cursorX = x2 + offsetX;
            double cursorY = y2 - offsetY;

            //keep the cursor within the screen
            int screenWidth = m_displayWidth.getAsInt();
            cursorX = Math.min(cursorX, screenWidth - 13 );//13 is width of cursor
            cursorX = Math.max(cursorX, 0);
            // Y is clamped only at the top. No bottom bound is applied.
            cursorY = Math.max(cursorY, 0);

            m_cursorLocation.setLocation((int)cursorX, (int)cursorY);
        }
        return true;
    }

    @Override
    public boolean onThreeFingerTap(MotionEvent event) {
        // Consumed without any action.
        return true;
    }

    @Override
    public boolean onThreeFingerSwipe(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1,
                                      MotionEvent e2, float velocityX0, float velocityY0, float velocityX1,
                                      float velocityY1, float velocityX2, float velocityY2) {

        // Leave unhandled three finger swipes to the OS.
        return false;
    }
}
