/*
 * Positions a long-press feedback animation around the cursor and hides it a fixed time after it
 * is shown. onLayout centres each non-GONE child on the cursor point plus a small offset, in a
 * square of the given diameter. When the view becomes visible, onVisibilityChanged requests
 * layout, restarts the clickTimerFeedback frame animation and schedules hiding.
 */
package com.pelvaro.client.gui;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.pelvaro.Receiver.R;

public class LongPressTimeOutView extends CursorView
{
    /**
     * Pixel offsets from the cursor location to the point the feedback is centred on.
     */
    private static final int CURSOR_X_OFFSET = 2;
    private static final int CURSOR_Y_OFFSET = 8;

    private final int m_radius;
    private static final int HIDE_ANIMATION_DELAY = 2500; // 2.5 seconds

    private short m_currentAnimation = 0;

    public LongPressTimeOutView(IICACanvas.ICursorLocation cursorLocation, int diameter) {
        super(cursorLocation);
        // Integer division drops a pixel for odd sizes: a diameter of 41 gives radius 20, so the
        // square is 40 wide.
        m_radius = diameter/2;
    }

    @Override public void onLayout(DelegatingView delegatingView, boolean changed, int left, int top, int right, int bottom) {
        m_cursorLocation.copyTo(m_localCursorLocation); // Get a (possibly) local coordinates

        //center the child view under the cursor key point
        final int cursorKeyPointX = m_localCursorLocation.x + CURSOR_X_OFFSET;
        final int cursorKeyPointY = m_localCursorLocation.y + CURSOR_Y_OFFSET;
        final int childCount = delegatingView.getChildCount();
        for( int i=0; i<childCount; i++ ) {
            final View child = delegatingView.getChildAt(i);
            final int visibility = child.getVisibility();
            if( visibility != View.GONE ) { //out of sight => out of mind
                child.layout(cursorKeyPointX - m_radius, cursorKeyPointY - m_radius,
                        cursorKeyPointX + m_radius, cursorKeyPointY + m_radius);
            }
        }
    }

    @Override public void onVisibilityChanged(final DelegatingView delegatingView, int visibility) {
        super.onVisibilityChanged(delegatingView, visibility);

        if( visibility == View.VISIBLE ) {
            delegatingView.requestLayout();

            final View clickTimerFeedbackView = delegatingView.findViewById(R.id.clickTimerFeedback);
            final AnimationDrawable clickFeedbackAnim = (AnimationDrawable) clickTimerFeedbackView.getBackground();

            // A restart value of true makes the AnimationDrawable begin again from its first
            // frame.
            clickFeedbackAnim.setVisible(true, true);
            clickFeedbackAnim.start();

            // Each show advances this generation number, and the delayed task hides the view only
            // if no later show has happened. Two shows 1 second apart therefore hide the view 2.5
            // seconds after the second one.
            final short cancel = ++m_currentAnimation;

            // hide after a delay unless a newer animation has started in-between
            delegatingView.postDelayed(new Runnable() {
                @Override public void run() {
                    if (cancel == m_currentAnimation)
                    {
                        delegatingView.setVisibility(View.GONE);
                    }
                }
            }, HIDE_ANIMATION_DELAY);
        }
    }

}
