package com.pelvaro.client.gui;

import android.os.SystemClock;
import android.view.MotionEvent;

/** FlingSupport class is to keep track of touch events for fling support
 */

public class FlingSupport
{
    /**
     * With decay starting at 1.0 and multiplied by 0.99 each frame, velocity shrinks by a growing
     * factor: after frame 1 by 0.99, after frame 2 by a further 0.9801, and so on.
     */
    private final float INITIAL_DECAY = 1.0F; // decay factor at the start of a fling
    private final float DECAY_CONSTANT = 0.99F; // rate of decay compared to previous compute()

    private float m_xVelocity;
    private float m_yVelocity;
    private float m_decay;

    private boolean m_bFlinging;

    private long m_lastComputeTime;
    private long m_elapsedTime;

    public FlingSupport()
    {
    }

    /**
     * Start a fling
     */
    public void startFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        m_bFlinging = true;
        // Timing starts at the first touch event's time, so the first reCompute measures from the
        // gesture start rather than from the fling.
        m_lastComputeTime = e1.getEventTime();
        m_decay = INITIAL_DECAY;
        // Converts pixels per second into pixels per millisecond so it can be multiplied by
        // elapsed milliseconds; 1500 px/s gives 1.5 px/ms.
        m_xVelocity = velocityX/1000.0F;
        m_yVelocity = velocityY/1000.0F;
    }

    /**
     * Stop a fling immediately
     */
    public void stopFling()
    {
        m_bFlinging = false;
    }

    /**
     * Should be called once per frame. Depends on
     * how much time has passed since the last call.
     */
    public void reCompute()
    {
        // Velocity never reaches zero by itself; the caller must call stopFling.
        if (m_bFlinging)
        {
            long timeNow = SystemClock.uptimeMillis();
            m_elapsedTime = timeNow - m_lastComputeTime;
            m_lastComputeTime = timeNow;
            m_decay *= DECAY_CONSTANT; // increase the decay
            m_xVelocity *= m_decay;
            m_yVelocity *= m_decay;
        }
    }

    /**
     * Returns the X pixels moved by the fling since the last compute
     */
    public float getXPixelsSinceLastCompute()
    {
        return getPixelsSinceLastCompute(true);
    }

    /**
     * Returns the Y pixels moved by the fling since the last compute
     */
    public float getYPixelsSinceLastCompute()
    {
        return getPixelsSinceLastCompute(false);
    }

    /**
     * Returns the X/Y pixels moved by the fling since the last compute
     */
    private float getPixelsSinceLastCompute(boolean bX)
    {
        float pixels = 0.f;
        if (m_bFlinging)
        {
            // Uses the velocity already decayed by this frame's reCompute; with 20 ms elapsed and
            // 0.5 px/ms this gives 10 pixels.
            pixels = m_elapsedTime * (bX ? m_xVelocity : m_yVelocity);
        }
        return pixels;
    }

    boolean bFlingInProgress()
    {
        return m_bFlinging;
    }

}
