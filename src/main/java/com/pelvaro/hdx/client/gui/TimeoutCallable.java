/*
 * Lets another thread get a value computed on a Handler's looper thread while bounding how long it
 * waits. call() runs the task inline when already on that thread, since posting and then waiting
 * there would block the looper. Otherwise it posts the runnable, awaits a one-shot latch, then
 * takes and clears result and failure under the runnable's monitor. Failures, timeouts included,
 * leave call() unchecked through sneakyThrow.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Runs the task on the handler's thread and waits up to timeoutMillis for its result.
class TimeoutCallable implements Callable {

    private final Callable task;
    private final Runnable runnable;
    private CountDownLatch latch;
    private final Handler handler;
    private final long timeoutMillis;

    private Object result;
    private Exception failure;

    public TimeoutCallable(final Callable<Object> task,
                           Handler handler, long timeoutMillis) {
        this.handler = handler;
        this.task = task;
        this.timeoutMillis = timeoutMillis;

        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Shares the runnable's monitor with call(), so result and failure are written and
                // read without interleaving.
                synchronized (runnable) {
                    try {
                        result = task.call();
                    } catch (Exception e) {
                        failure = e;
                    } finally {
                        if (latch != null) {
                            latch.countDown();
                        }
                    }
                }
            }
        };
    }

    @Override
    public Object call() {
        try {
            if (Thread.currentThread() == handler.getLooper().getThread()) {
                return task.call();
            }
            // Serializes concurrent callers so they don't replace each other's latch or read each
            // other's result.
            synchronized (this) {
                synchronized (runnable) {
                    latch = new CountDownLatch(1);
                    // Handler.post returns false when the looper is quitting, and the task then
                    // never runs.
                    if (!handler.post(runnable)) {
                        throw new Exception("Failed to post task to handler");
                    }
                }
                // On timeout the posted runnable stays queued and may still run later.
                if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException("Timeout while waiting for value");
                }
                Object toReturn;
                Exception toThrow;
                synchronized (runnable) {
                    toReturn = result;
                    result = null;
                    toThrow = failure;
                    failure = null;
                }
                if (toThrow != null) {
                    throw toThrow;
                }
                return toReturn;
            }
        } catch (Exception e) {
            // Checked exceptions, TimeoutException included, pass through unchanged even though
            // call() declares none.
            throw TimeoutCallable.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows the exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
