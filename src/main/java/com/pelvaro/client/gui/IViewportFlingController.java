/*
 * Turns a fling velocity into a chain of viewport moveBy calls, posted on the given Handler every
 * 16 ms with a decaying velocity. The fling method converts the velocity into session units and
 * starts the runnable. The runnable and stopCurrentFling share m_lastFlingTime, where zero means
 * no fling is active. Each tick moves the viewport against the fling direction and reposts itself
 * until the step is under two units or a move or post fails.
 */
package com.pelvaro.client.gui;

import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

public interface IViewportFlingController {
    /**
     * Will do flinging / "kinetic scroll" for viewport movement.
     * @return true if a fling was started, false if the velocity is zero.
     */
    boolean fling(MotionEvent e1, float velocityX, float velocityY);

    class Impl {
        public static IViewportFlingController create(@NonNull final IViewportController viewportController,
                                                     @NonNull final Handler handler){
            return new IViewportFlingController() {
                private float m_flingVelocityX;
                private float m_flingVelocityY;
                // Zero marks that no fling is running; the runnable checks it at the start of each
                // tick.
                private long m_lastFlingTime;   // units of Uptime Millis

                private final Runnable m_flingRunnable = new Runnable() {

                    private final static float INITIAL_DECAY = 1;
                    private final static float DECAY_CONSTANT = 0.99f;
                    private final static int FLING_REQUEUE_TIME = 16;
                    private final static int FLING_STOP_DISTANCE = 2;

                    private float m_velocityDecay;
                    private long m_elapsedTime;

                    @Override
                    public void run() {
                        if (m_lastFlingTime == 0) {
                            m_elapsedTime = 0;
                            return;
                        }

                        if (m_elapsedTime == 0) {
                            m_elapsedTime = FLING_REQUEUE_TIME;
                            m_velocityDecay = INITIAL_DECAY;
                        } else {
                            long timeNowMs = SystemClock.uptimeMillis();
                            m_elapsedTime = timeNowMs - m_lastFlingTime;
                            m_lastFlingTime = timeNowMs;
                            m_velocityDecay *= DECAY_CONSTANT;
                        }
                        // The stored velocity is scaled in place, and the decay factor itself
                        // shrinks by 0.99 each tick, so the velocity is multiplied by 1, then
                        // 0.99, then 0.9801 and so on; a first tick with velocity 0.5 moves 16 *
                        // 0.5 = 8 units.
                        int dx = (int)( m_elapsedTime * (m_flingVelocityX *= m_velocityDecay));
                        int dy = (int)( m_elapsedTime * (m_flingVelocityY *= m_velocityDecay));

                        // Resetting both fields makes the next fling take the fixed 16 ms first
                        // step instead of measuring time since an old tick.
                        if (Math.abs(dx) < FLING_STOP_DISTANCE && Math.abs(dy) < FLING_STOP_DISTANCE
                                || !viewportController.moveBy(-dx, -dy)
                                || !handler.postDelayed(this, FLING_REQUEUE_TIME)) {
                            // Fling finished or could not be continued
                            m_elapsedTime = m_lastFlingTime = 0;
                        }
                    }
                };

                private boolean stopCurrentFling() {
                    if (m_lastFlingTime > 0) {
                        m_lastFlingTime = 0;
                        // With m_lastFlingTime zeroed, this run only clears m_elapsedTime; a
                        // callback already posted stays queued on the handler.
                        m_flingRunnable.run();

                        return true;
                    }

                    return false;
                }

                @Override
                public boolean fling(MotionEvent e1, float velocityX, float velocityY) {
                    if(velocityX == 0 && velocityY == 0){
                        stopCurrentFling();
                        return false;
                    }else{
                        boolean flingIsScheduled = stopCurrentFling();
                        m_lastFlingTime = e1.getEventTime(); // MotionEvent time, in the uptime millis base.
                        //Convert from pixels, seconds scale into document pixels
                        float unitsPerSec = (float)( viewportController.getZoomScale() * 1000 ) / viewportController.convertToScaleUnits(1);
                        m_flingVelocityX = velocityX / unitsPerSec;
                        m_flingVelocityY = velocityY / unitsPerSec;

                        // When a callback was already queued, it picks up the new velocity as a
                        // first tick, so running now would start a second chain of posts.
                        if (!flingIsScheduled) {
                            m_flingRunnable.run();
                        }
                        return true;
                    }
                }
            };
        }
    }
}
