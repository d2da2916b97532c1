/*
 * Defines a sink for session size changes plus two decorators for it. wrapWithThrottle passes each
 * request as a work item through ThrottledAsyncProtocolGenerator. An item forwards to the wrapped
 * manager only when its size differs from the last one sent or a force was pending, and then
 * always with forceChange true. wrapWithLogging logs each call before delegating, or returns the
 * manager itself when the logger is null.
 */
package com.pelvaro.client.gui;

import android.os.Handler;

import com.pelvaro.client.LogHelper;
import com.pelvaro.client.asyncProtocolGenerator.IAsyncProtocolGenerator;
import com.pelvaro.client.asyncProtocolGenerator.ThrottledAsyncProtocolGenerator;
import com.pelvaro.client.util.CtxBooleanSupplier;

/** SessionSizeManager changes the session
 * size on a best attempt basis.
 * With wrapWithThrottle the requested session size is throttled. requestSessionSizeChange calls can come in more
 * rapidly than their corresponding request slices.
 */
public interface SessionSizeManager {

    void requestSessionSizeChange(int width, int height, boolean forceChange);

    class Impl {
        public static SessionSizeManager wrapWithThrottle(
                final SessionSizeManager sessionSizeManager,
                IAsyncProtocolGenerator asyncProtocolGenerator,
                Handler handler,
                CtxBooleanSupplier mayNotPreempt,
                long throttleSliceTimeMillis) {
            return new SessionSizeManager() {

                private final IAsyncProtocolGenerator m_throttle =
                        new ThrottledAsyncProtocolGenerator(
                                new IAsyncProtocolGenerator() {
                                    @Override
                                    public void enqueue(final IAsyncWorkItem workItem) {
                                        // Runs when the throttle releases an item onward; clearing
                                        // the flag here means forces build up only across calls
                                        // whose items have not yet been released.
                                        m_forceChange = false;
                                        asyncProtocolGenerator.enqueue(workItem);
                                    }
                                },
                                handler,
                                throttleSliceTimeMillis,
                                mayNotPreempt);

                private int m_lastRequestedWidth;
                private int m_lastRequestedHeight;
                private boolean m_forceChange;

                @Override
                public void requestSessionSizeChange(final int width, final int height, boolean forceChange) {

                    //There is a possiblity that a rapid succession of force changes could come through as one conditional change.
                    //Keep track of any forced change as and include it.  It will be harmless if that change is erroneous.
                    m_forceChange |= forceChange;

                    m_throttle.enqueue(new IAsyncProtocolGenerator.IAsyncWorkItem() {
                        // Captured when the item is created, so the item carries any force
                        // requested since the last release even if this call itself was not
                        // forced.
                        private final boolean m_force = m_forceChange;

                        @Override
                        public boolean processWorkItem() {
                            // E.g. with 800x600 last sent, an unforced 800x600 is dropped and
                            // 1024x768 is forwarded. Both fields start at 0, so an unforced first
                            // request of 0x0 is dropped.
                            if (m_force || m_lastRequestedWidth != width || m_lastRequestedHeight != height) {
                                m_lastRequestedWidth = width;
                                m_lastRequestedHeight = height;
                                // Passes true because the duplicate check has already been done
                                // here.
                                sessionSizeManager.requestSessionSizeChange(width, height, true);
                            }
                            // Returns true whether or not a change was sent.
                            return true;
                        }
                    });
                }
            };
        }

        public static SessionSizeManager wrapWithLogging(SessionSizeManager sessionSizeManager, final LogHelper.ILogger logger) {
            // A null logger yields the original manager with no wrapper.
            return logger != null ?
                    new SessionSizeManager() {
                        @Override
                        public void requestSessionSizeChange(int width, int height, boolean forceChange) {
                            logger.log("requestSessionSizeChange(" + width + ", " + height + ", " + forceChange);
                            sessionSizeManager.requestSessionSizeChange(width, height, forceChange);
                        }
                    } :
                    sessionSizeManager;
        }
    }
}
