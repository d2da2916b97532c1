/*
 * Runs the state machine on its own worker thread. Events pass through a synchronous queue, so
 * each caller blocks until the worker takes its event. A start event launches the worker instead
 * of being queued, and stop queues a stop event and waits for the worker to finish. State
 * transitions for queued events happen only on the worker thread.
 */
package com.pelvaro.client.module.vd.scard;

import com.pelvaro.util.LogFacade;

import java.util.concurrent.SynchronousQueue;

public abstract class FsmActiveFsm extends Fsm
{
    private static final String TAG = "SCardVirtualDriver";

    /**
     * Start and stop are recognised by id alone, so any other event with one of these ids would be
     * treated the same way.
     */
    private static final int EVENT_ID_START_ACTIVE_FSM = (-0x10000000 + 1);
    private static final int EVENT_ID_STOP_ACTIVE_FSM  = (-0x10000000 + 2);

    private ActiveFsmThread _activeFsmThread = new ActiveFsmThread();
    private SynchronousQueue<FsmEvent> _activeFsmQueue = new SynchronousQueue<FsmEvent>();

    FsmActiveFsm(String name)
    {
        super(name);
    }

    /**
     * Returns the queue untyped, so the worker casts each item it takes.
     */
    static SynchronousQueue getActiveFsmQueue(FsmActiveFsm fsmActiveFsm)
    {
        return fsmActiveFsm._activeFsmQueue;
    }

    @Override
    public void processEvent(FsmEvent event) throws Exception
    {
        if (states.size() == 0)
        {
            initializeStates();
        }

        if (event.getId() == EVENT_ID_START_ACTIVE_FSM)
        {
            // A thread can be started only once; a second start event throws from Thread.start.
            _activeFsmThread.start();
        }
        else
        {
            try
            {
                // Blocks until the worker takes the event; before start or after the worker has
                // ended, the caller waits indefinitely.
                _activeFsmQueue.put(event);
            }
            catch (InterruptedException ie)
            {
                LogFacade.logWarningSimple(TAG, "FsmActiveFsm.processEvent: exception: " + ie.toString());
            }
        }
    }

    public void start()
    {
        try
        {
            processEvent(new ActiveFsmStartEvent());
        }
        catch (Exception e)
        {
            LogFacade.logWarningSimple(TAG, "FsmActiveFsm.start: exception: " + e.toString());
        }
    }

    public void stop()
    {
        try
        {
            // The put waits for the worker to take the stop event, and join then waits for the
            // loop to exit.
            _activeFsmQueue.put(new ActiveFsmStopEvent());
            _activeFsmThread.join();
        }
        catch (InterruptedException ie)
        {
            LogFacade.logWarningSimple(TAG, "FsmActiveFsm.stop: exception: " + ie.toString());
        }
    }

    protected class ActiveFsmThread extends Thread
    {
        /**
         * Event loop to process asynchronous events
         * the thread ends when the EVENT_ID_STOP_ACTIVE_FSM event is received.
         */
        @Override
        public void run()
        {
            LogFacade.logVerbose(TAG, "FsmActiveFsm.ActiveFsmThread.run: executing...");
            boolean done = false;
            while (!done)
            {
                try
                {
                    FsmEvent event = (FsmEvent) getActiveFsmQueue(FsmActiveFsm.this).take();
                    if (event.getId() == EVENT_ID_STOP_ACTIVE_FSM)
                    {
                        done = true;
                    }
                    else
                    {
                        // Same transition as Fsm.processEvent, but performed on the worker thread.
                        stateIndex = ((FsmState)states.elementAt(stateIndex)).processEvent(event);
                    }
                }
                catch (Exception e)
                {
                    LogFacade.logWarningSimple(TAG, e.toString());
                    StackTraceElement[] stack = e.getStackTrace();
                    for (int i = 0; i < stack.length; i++)
                    {
                        LogFacade.logVerbose(TAG, stack[i].toString());
                    }
                    // Any exception from a state ends the loop, so later events are never taken.
                    done = true;
                }
            }
            LogFacade.logVerbose(TAG, "FsmActiveFsm.ActiveFsmThread.run: ending...");
        }
    }

    protected class ActiveFsmStartEvent implements FsmEvent
    {
        @Override
        public int getId()
        {
            return EVENT_ID_START_ACTIVE_FSM;
        }
    }

    protected class ActiveFsmStopEvent implements FsmEvent
    {
        @Override
        public int getId()
        {
            return EVENT_ID_STOP_ACTIVE_FSM;
        }
    }
}
