/*
 * ThreadPoolExecutor that tracks the futures made for SocketCallable tasks, so shutdown can cancel
 * each one before forcing the pool down. newTaskFor adds a future when the task is created, and
 * afterExecute removes it once the task finishes. shutdown cancels whatever is still listed,
 * interrupts workers through shutdownNow and waits up to five seconds.
 */
package com.pelvaro.mvpn.mitm2;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ThreadPools extends ThreadPoolExecutor {

    private static final Logger log = Logger.getLogger("MVPN-MITM-SocketTask");
    /**
     * Holds RunnableFuture objects from SocketCallable.newTask; the list is synchronized, and
     * every add, remove and loop here also locks it.
     */
    private final List connections;

    public ThreadPools(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, blockingQueue);
        this.connections = Collections.synchronizedList(new ArrayList(maximumPoolSize));
    }

    public static ExecutorService create(int poolSize) {
        // With an unbounded queue the pool never grows past poolSize, so create(40) runs at most
        // 40 tasks and the poolSize * 2 maximum is never used.
        return new ThreadPools(poolSize, poolSize * 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        synchronized (this.connections) {
            // afterExecute gets the same future that newTaskFor returned; tasks not made from a
            // SocketCallable are simply not found.
            if (this.connections.remove(runnable)) {
                log.debug3("SocketTask: Connection Count after Execute:" + Integer.toString(this.connections.size()));
            }
        }
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
    }

    // Socket tasks are tracked so that shutdown() can cancel them.
    @Override
    protected RunnableFuture newTaskFor(Callable callable) {
        if (callable instanceof SocketCallable) {
            RunnableFuture newTask = ((SocketCallable) callable).newTask();
            synchronized (this.connections) {
                this.connections.add(newTask);
                log.debug3("SocketTask: Connection Count before Execute:" + Integer.toString(this.connections.size()));
            }
            return newTask;
        }
        return super.newTaskFor(callable);
    }

    @Override
    public void shutdown() {
        log.debug1("SocketTask: Start shutting down all connections");
        synchronized (this.connections) {
            // cancel(true) interrupts tasks already running and marks queued ones as cancelled.
            for (int i = 0; i < this.connections.size(); i++) {
                ((RunnableFuture) this.connections.get(i)).cancel(true);
            }
        }
        // shutdownNow also interrupts workers and drains the queue. The wait's result is ignored,
        // so this method can return while tasks are still running.
        super.shutdownNow();
        try {
            super.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("Interrupted", e);
            Thread.currentThread().interrupt();
        }
        log.debug1("SocketTask: Done shutting down all connections");
    }
}
