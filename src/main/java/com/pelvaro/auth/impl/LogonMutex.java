package com.pelvaro.auth.impl;

import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SwitchToHighPriorityAndReQueueException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;

import java.util.Comparator;
import java.util.PriorityQueue;

import lombok.SneakyThrows;

// Priority-ordered mutex: waiting threads are woken by priority, FIFO within a priority.
public class LogonMutex {

    public LogonMutex() {
        enabled = false;
        ownerThreadId = -1;
        // Initial capacity 10; the queue grows past that as needed.
        waitQueue = new PriorityQueue(10, new WaiterComparator());
    }

    private class Waiter {
        public Waiter(PriorityLevel priority, int sequence, Thread thread) {
            this.priority = priority;
            this.sequence = sequence;
            this.thread = thread;
        }

        public PriorityLevel priority = PriorityLevel.Normal;
        public int sequence;
        public Thread thread;
    }

    private class WaiterComparator implements Comparator {
        public int compareWaiters(Waiter o1, Waiter o2) {
            // Reversed comparison so that a higher PriorityLevel sorts first.
            int cmp = o2.priority.compareTo(o1.priority);
            if (cmp != 0) {
                // Higher priority first
                return cmp;
            }

            // Within a PRIORITY CLASS we have FIFO, this allows us some modicum of fairness
            // across threads.
            cmp = o1.sequence - o2.sequence;
            return cmp;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareWaiters((Waiter)o1, (Waiter)o2);
        }
    }

    // All access to the waitQueue and associated fields must be protected by this 'outer' lock.
    private Object lock = new Object();

    private PriorityLevel priority = PriorityLevel.Normal;
    private int sequence = 0;
    private PriorityQueue waitQueue;
    private int criticalSectionDepth = 0;
    /**
     * Volatile because runTask writes it outside the lock.
     */
    private volatile long ownerThreadId;

    private final boolean enabled;

    private boolean isCurrentOwner() {
        synchronized (lock) {
            // Ownership requires both an active critical section and a matching thread id, which
            // lets nested runTask calls run without reacquiring.
            boolean ret = criticalSectionDepth > 0 && (ownerThreadId == Thread.currentThread().getId());

            return ret;
        }
    }

    // Return the next waiter if it'd be appropriate for its priority to unblock *this* priority level
    private Waiter nextWaiter() {
        Waiter w = (Waiter)waitQueue.peek();
        // Waiters below the current mutex priority stay queued until setPriorityLevel lowers it.
        if (w != null && w.priority.compareTo(priority) < 0) {
            // The next ready priority is LOWER than the current priority level, so nothing
            // to unblock.
            return null;
        }
        return w;
    }

    private void unblockNext() {
        log("unblockNextThreadIfAppropriate Queue size is %s", waitQueue.size());

        if (criticalSectionDepth == 0) {
            log("unblockNextThreadIfAppropriate No critical section");

            Waiter wo = nextWaiter();
            if (wo != null) {
                log("unblockNextThreadIfAppropriate will notify WaitObject for '%s'", wo.thread.getName());
                // Called while holding the outer lock, so it can block other callers for several
                // 10 ms polls.
                waitForWaitingState(wo);

                // The slot is handed over before notify: removal and the depth increment make the
                // woken thread the owner.
                waitQueue.remove(wo);
                criticalSectionDepth++;

                synchronized (wo) {
                    log("unblockNextThreadIfAppropriate notifying wait object");
                    wo.notify();
                }
            }
        } else {
            log("unblockNextThreadIfAppropriate Currently in critical section so no work done..");
        }
    }

    private void waitForWaitingState(Waiter wo) {
        // The waiting thread may not have reached wait() yet. To avoid a notification happening
        // before the wait, poll until the thread is actually in the WAITING state.
        Thread.State state = wo.thread.getState();
        while (state != Thread.State.WAITING) {
            try {
                log("unblockNextThreadIfAppropriate Thread in state %s. Waiting for thread to enter " +
                                "WAITING state.",
                        state);
                // Polls every 10 ms; a thread that never reaches WAITING makes this loop spin
                // forever.
                Thread.sleep(10);

                state = wo.thread.getState();
            } catch (InterruptedException e) {
                // The thread is not expected to be interrupted here.
                AuthUtils.assertTrue(false, "Unexpected interrupted exception in LogonMutex.release");
            }
        }
    }

    private void log(String format, Object... args) {

    }

    @SneakyThrows
    public void acquire(PriorityLevel callerPriorityLevel, boolean moveToHeadOfQueue) {
        log("acquire pre lock");

        boolean okToRunNow = false;
        Waiter wo = null;
        synchronized (lock) {
            log("acquire in lock. QueueLength '%s' InCritSect '%s' " +
                            "callerPriorityLevel '%s' moveToHeadOfQueue '%s'",
                    waitQueue.size(), criticalSectionDepth, callerPriorityLevel, moveToHeadOfQueue);

            // Head-of-queue requests take -1 and do not consume a sequence number.
            int seq = moveToHeadOfQueue ? -1 : sequence++;
            wo = new Waiter(callerPriorityLevel, seq, Thread.currentThread());
            waitQueue.add(wo);

            // When deciding to run immediately, be sure that it is the appropriate priority level
            // first: the thread must be at or higher than the queued-up threads' priority.
            okToRunNow = criticalSectionDepth == 0 && wo == nextWaiter();

            if (okToRunNow) {
                log("Running thread without blocking.");
                ownerThreadId = Thread.currentThread().getId();

                waitQueue.remove(wo);
                criticalSectionDepth++;
            }

            log("acquire lock finished: QueueLength '%s' InCritSect '%s' ",
                    waitQueue.size(), criticalSectionDepth);
        }

        if (!okToRunNow) {
            try {
                log("acquire waiting on object");

                // notify happens under the same monitor after the waiter is seen in WAITING, so
                // the wakeup cannot be lost.
                synchronized (wo) {
                    wo.wait();
                    ownerThreadId = Thread.currentThread().getId();
                }
            } catch (InterruptedException e) {
                waitQueue.remove(wo);
                throw AuthManException.operationAborted("LogonMutex.acquire aborting because" +
                        " InterruptedException was unexpectedly received in wait.");
            }
        } else {
            log("acquire running immediately");
        }

        log("acquire finished");
    }

    public void release() {
        log("release pre-lock called");

        synchronized (lock) {
            log("release in-lock called");
            // Assumes one matching acquire; an extra release drives the depth negative.
            criticalSectionDepth--;
            ownerThreadId = -1;
            unblockNext();
            log("release finished");
        }
    }

    // The task should either complete fully or abort completely so that it can be retried.
    public interface AuthManRunnable {
        void run() throws CancelledByUserException, SystemException, TemporaryFailureException, SwitchToHighPriorityAndReQueueException;

        InternalRequestParams getParams();
    }

    @SneakyThrows
    public void runTask(AuthManRunnable target) throws AuthManException {
        boolean originalCallerOwnsThread = isCurrentOwner();

        if (originalCallerOwnsThread) {
            log("runTaskOnLock, currentOwner owns Critical Section, call AuthManRunnable.run()");
            target.run();

            log("runTaskOnLock, currentOwner owned Critical Section, leaving with no exception thrown.");
        } else {
            boolean switchToHighPriorityAndReQueue = false;

            InternalRequestParams params = target.getParams();
            do {
                // If the request has been aborted, throw now rather than taking the lock.
                params.throwIfCancelled();

                acquire(params.getParams().getPriority(), switchToHighPriorityAndReQueue);

                try {
                    // The request may have been cancelled while waiting for the lock.
                    params.throwIfCancelled();

                    log("runTaskOnLock AuthManRunnable.run()");
                    target.run();

                    // Set again after run, because a nested release inside run clears
                    // ownerThreadId.
                    ownerThreadId = Thread.currentThread().getId();

                    log("runTaskOnLock leaving with no exception thrown.");
                    switchToHighPriorityAndReQueue = false;
                    break;
                } catch (SwitchToHighPriorityAndReQueueException switchToHighPriority) {
                    log("runTaskOnLock caught SwitchToHighPriorityAndReQueueException");

                    // Only a Normal priority task is expected to request the switch to High priority
                    if (params.getParams().getPriority() != PriorityLevel.Normal) {
                        throw AuthManException.systemError("A non-Normal priority thread has thrown " +
                                "a SwitchToHighPriorityAndReQueueException this should not happen.", switchToHighPriority);
                    }

                    // Raises the mutex priority before release, so only High waiters, including
                    // this requeue at sequence -1, are woken next.
                    setPriorityLevel(PriorityLevel.High);
                    switchToHighPriorityAndReQueue = true;
                } catch (Throwable error) {
                    log("runTaskOnLock caught Exception and rethrowing: %s", error);
                    throw error;
                } finally {
                    // Runs for every attempt, so each acquire is matched by exactly one release,
                    // even on error.
                    release();
                }
            } while (switchToHighPriorityAndReQueue);
        }
    }

    public void setPriorityLevel(PriorityLevel pl) {
        log("setPriorityLevel pre lock");

        synchronized (lock) {
            log("setPriorityLevel in lock");
            // The next waiter is re-evaluated only when the level actually changes.
            boolean change = priority != pl;
            priority = pl;

            if (change) {
                log("setPriorityLevel priority level change");
                unblockNext();
            }
        }
        log("setPriorityLevel exits");
    }
}
