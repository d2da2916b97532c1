/*
 * An RxJava Scheduler that runs tasks by posting them as Messages to an Android Handler,
 * optionally as asynchronous Messages. Each task is wrapped in a ScheduledRunnable, which catches
 * its errors and also serves as the Disposable that removes it from the Handler. Workers tag their
 * Messages with themselves so that dispose can drop all of a worker's pending tasks at once, while
 * scheduleDirect posts untagged Messages.
 */
package app.scheduler;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Scheduler;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

final class HandlerScheduler extends Scheduler {
    private final boolean async;
    private final Handler handler;

    private static final class HandlerWorker extends Worker {
        private final boolean async;
        private volatile boolean disposed;
        private final Handler handler;

        HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (run == null) {
                throw new NullPointerException("run == null");
            } else if (unit == null) {
                throw new NullPointerException("unit == null");
            } else if (this.disposed) {
                return io.reactivex.disposables.Disposables.disposed();
            } else {
                // onSchedule lets RxJava hooks wrap the task before it is posted.
                ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, RxJavaPlugins.onSchedule(run));
                Message message = Message.obtain(this.handler, scheduled);
                // Tags the Message with this worker, the token that removeCallbacksAndMessages
                // uses in dispose.
                message.obj = this;
                if (this.async) {
                    message.setAsynchronous(true);
                }
                // Delays are truncated to milliseconds, so a delay of 500 microseconds posts with
                // no delay.
                this.handler.sendMessageDelayed(message, unit.toMillis(delay));
                if (!this.disposed) {
                    return scheduled;
                }
                this.handler.removeCallbacks(scheduled);
                return io.reactivex.disposables.Disposables.disposed();
            }
        }

        public void dispose() {
            // The flag is set before removal so that a concurrent schedule sees it on its
            // re-check after posting.
            this.disposed = true;
            // Removes only Messages tagged with this worker; tasks of other workers and of
            // scheduleDirect on the same Handler stay queued.
            this.handler.removeCallbacksAndMessages(this);
        }

        public boolean isDisposed() {
            return this.disposed;
        }
    }

    private static final class ScheduledRunnable implements Runnable, Disposable {
        private volatile boolean disposed;
        private final Handler handler;
        private final Runnable runnable;

        ScheduledRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        public void dispose() {
            // Removing the callback cancels a pending run but cannot stop one that is already
            // executing.
            this.handler.removeCallbacks(this);
            this.disposed = true;
        }

        public boolean isDisposed() {
            return this.disposed;
        }

        /**
         * Errors from the task go to RxJavaPlugins.onError instead of escaping into the Handler's
         * dispatch.
         */
        public void run() {
            try {
                this.runnable.run();
            } catch (Throwable t) {
                RxJavaPlugins.onError(t);
            }
        }
    }

    HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new HandlerWorker(this.handler, this.async);
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        if (run == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        } else {
            ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, RxJavaPlugins.onSchedule(run));
            Message message = Message.obtain(this.handler, scheduled);
            if (this.async) {
                message.setAsynchronous(true);
            }
            this.handler.sendMessageDelayed(message, unit.toMillis(delay));
            return scheduled;
        }
    }
}
