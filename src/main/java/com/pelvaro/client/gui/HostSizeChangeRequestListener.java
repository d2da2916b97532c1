/*
 * Declares a callback for host size change requests and a factory that wraps one behind a
 * ThrottledAsyncProtocolGenerator. Each request becomes a work item in the throttle. When the
 * throttle passes an item on, it goes to the given asyncProtocolGenerator. Processing that item
 * forwards the size to the wrapped listener only if it is forced or differs from the last size
 * forwarded.
 */
package com.pelvaro.client.gui;

import android.os.Handler;

import com.pelvaro.client.asyncProtocolGenerator.IAsyncProtocolGenerator;
import com.pelvaro.client.asyncProtocolGenerator.ThrottledAsyncProtocolGenerator;
import com.pelvaro.client.util.CtxBooleanSupplier;

public interface HostSizeChangeRequestListener
{
    public static class Impl
    {
        public static HostSizeChangeRequestListener wrapHostSizeChangeRequestListenerWithThrottle(
            final HostSizeChangeRequestListener hostSizeChangeRequestListener,
            final IAsyncProtocolGenerator asyncProtocolGenerator,
            final Handler handler,
            final CtxBooleanSupplier mayNotPreempt,
            final long throttleSliceTimeMillis)
        {
            return new HostSizeChangeRequestListener()
            {
                // Sticky force flag: each request ORs its flag in, and it is cleared only when the
                // throttle hands a work item on.
                private boolean m_forceChange;
                // Last forwarded size. It starts at 0, so an unforced first request of 0 by 0 is
                // never forwarded.
                private int m_lastRequestedWidth;
                private int m_lastRequestedHeight;

                private final IAsyncProtocolGenerator m_throttle =
                    new ThrottledAsyncProtocolGenerator(
                        new IAsyncProtocolGenerator()
                        {
                            @Override
                            public void enqueue(IAsyncProtocolGenerator.IAsyncWorkItem workItem)
                            {
                                m_forceChange = false;

                                asyncProtocolGenerator.enqueue(workItem);
                            }
                        },
                        handler,
                        throttleSliceTimeMillis,
                        mayNotPreempt
                    );

                @Override
                public void requestHostSizeChange(final int width, final int height, final boolean forceChange)
                {
                    m_forceChange = m_forceChange || forceChange;

                    m_throttle.enqueue(
                        new IAsyncProtocolGenerator.IAsyncWorkItem()
                        {
                            // Snapshot of the sticky flag when this item is created, so a force
                            // from an earlier request still applies to later items until one is
                            // handed on.
                            private final boolean m_force = m_forceChange;

                            @Override
                            public boolean processWorkItem()
                            {
                                // Example: after 800 by 600 is forwarded, a later unforced 800 by
                                // 600 item does nothing, while 1024 by 768 is forwarded.
                                if (m_force || (m_lastRequestedWidth != width) || (m_lastRequestedHeight != height))
                                {
                                    m_lastRequestedWidth = width;
                                    m_lastRequestedHeight = height;

                                    // Always passes true, since the duplicate check is already
                                    // done here.
                                    hostSizeChangeRequestListener.requestHostSizeChange(width, height, true);
                                }

                                return true;
                            }
                        }
                    );
                }
            };
        }
    }

    void requestHostSizeChange(int width, int height, boolean forceChange);
}
