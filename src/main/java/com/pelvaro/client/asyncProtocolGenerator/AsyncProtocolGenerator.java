/*
 * Runs queued work items one at a time on a single background thread. startWorkerThread creates
 * the queue and the consumer thread, enqueue adds items from any thread, and the consumer blocks
 * on take and runs each item until one returns false. stopWorkerThread ends the loop by queuing a
 * sentinel that returns false, then waits briefly for the thread, so startWorkerThread must run
 * before enqueue or stopWorkerThread.
 */
package com.pelvaro.client.asyncProtocolGenerator;

import java.util.concurrent.LinkedBlockingQueue;

public class AsyncProtocolGenerator
    implements IAsyncProtocolGenerator
{
    /**
     * Milliseconds stopWorkerThread waits for the consumer thread before it gives up and returns.
     */
    private static final int THREAD_JOIN_TIMEOUT = 500;
    private Thread m_consumerThread;
    private boolean m_bConsumeEvents;
    private LinkedBlockingQueue<IAsyncWorkItem> m_queue;

    public void startWorkerThread()
    {
        m_queue = new LinkedBlockingQueue<IAsyncWorkItem>();
        m_bConsumeEvents = true;

        m_consumerThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while(m_bConsumeEvents)
                    {
                        IAsyncWorkItem workItem = m_queue.take();
                        // The result overwrites any false written by stopWorkerThread, so items
                        // queued ahead of the sentinel still run until the sentinel is taken.
                        m_bConsumeEvents = workItem.processWorkItem();
                    }
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });

        m_consumerThread.start();
    }

    public void stopWorkerThread()
    {
        m_bConsumeEvents = false;

        // The consumer may be blocked in take, so it needs this item to wake up even though the
        // flag is already cleared.
        m_queue.add(new StopProcessingWorkItem());

        try
        {
            m_consumerThread.join(THREAD_JOIN_TIMEOUT);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }

        // Only blow away the queue if the thread is really dead.
        // If it still is alive, it will run through the queue and terminate on it's own.
        if(!m_consumerThread.isAlive())
        {
            m_queue = null;
        }

        m_consumerThread = null;
    }

    @Override
    public void enqueue(IAsyncWorkItem event)
    {
        try
        {
            m_queue.put(event);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sentinel whose only job is to return false and end the consumer loop.
     */
    private static class StopProcessingWorkItem
        implements IAsyncWorkItem
    {
        @Override
        public boolean processWorkItem()
        {
            return false;
        }
    }
}
