/*
 * Coalesces bursts of work items before passing them to a wrapped generator. The first item of a
 * burst is forwarded at once unless the supplier says not to. A delayed handler check then keeps
 * rescheduling itself while more items arrive, and once a slice passes with none it forwards only
 * the newest held item. enqueue and the check share the counter and the held item under this
 * object's lock.
 */
package com.pelvaro.client.asyncProtocolGenerator;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.pelvaro.client.util.CtxBooleanSupplier;

public class ThrottledAsyncProtocolGenerator
    implements IAsyncProtocolGenerator
{
    private final Handler m_handler;
    private final long m_sliceTimeMillis;
    private final IAsyncProtocolGenerator m_asyncProtocolGenerator;
    private final CtxBooleanSupplier m_mayNotPreempt;
    private int m_noOfPendingEvents;
    private IAsyncWorkItem m_workItem;

    public ThrottledAsyncProtocolGenerator(@NonNull final IAsyncProtocolGenerator asyncProtocolGenerator, @NonNull final Handler handler,
            final long sliceTimeMillis, final CtxBooleanSupplier mayNotPreempt)
    {
        m_asyncProtocolGenerator = asyncProtocolGenerator;
        m_handler = handler;
        m_sliceTimeMillis = sliceTimeMillis;
        m_mayNotPreempt = mayNotPreempt;
    }

    /**
     * Example with a 100 ms slice and preemption allowed: A arrives at 0, is forwarded, and
     * schedules a check with count 1. B and C then raise the count to 3. At 100 the count has
     * grown, so it rechecks with 3. At 200 it resets the count and forwards C, so B is dropped.
     */
    private void scheduleEventCheck(final int noOfEvents)
    {
        m_handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                final IAsyncWorkItem workItem;

                synchronized(ThrottledAsyncProtocolGenerator.this)
                {
	                // More events have been enqueued.
                    if(m_noOfPendingEvents > noOfEvents)
                    {
                        scheduleEventCheck(m_noOfPendingEvents);
                        return;
                    }

                    m_noOfPendingEvents = 0;
                    workItem = m_workItem;

                    if(workItem == null)
                    {
                    	return;
                    }

                    m_workItem = null;
                }

                m_asyncProtocolGenerator.enqueue(workItem);
            }
        }, m_sliceTimeMillis);
    }

    @Override
    public void enqueue(IAsyncWorkItem workItem)
    {
        final boolean mayNotPreempt = m_mayNotPreempt.getAsBoolean();

        synchronized(this)
        {
            m_workItem = workItem;
            m_noOfPendingEvents++;

            if(m_noOfPendingEvents != 1)
            {
            	return;
            }

            scheduleEventCheck(m_noOfPendingEvents);

            if(mayNotPreempt)
            {
            	return;
            }

            m_workItem = null;
        }

        m_asyncProtocolGenerator.enqueue(workItem);
    }
}
