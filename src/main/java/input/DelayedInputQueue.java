package input;

import android.os.Handler;

import com.pelvaro.hdx.client.util.BooleanSource;

/**
 * Holds each posted task for a delay on the handler and passes only the latest one on, so a burst
 * of posts reaches the next queue once. While the condition is false, tasks pass on at once.
 */
public class DelayedInputQueue implements InputEventQueue {
    private final InputEventQueue next;
    private final Handler handler;
    private final long delayMillis;
    private final BooleanSource condition;
    private final Runnable flush = this::flush;
    private Task pending;

    public DelayedInputQueue(InputEventQueue next, Handler handler, long delayMillis, BooleanSource condition) {
        this.next = next;
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.condition = condition;
    }

    @Override
    public void post(Task task) {
        if (!condition.getAsBoolean()) {
            next.post(task);
            return;
        }
        synchronized (this) {
            pending = task;
        }
        handler.removeCallbacks(flush);
        handler.postDelayed(flush, delayMillis);
    }

    private void flush() {
        Task task;
        synchronized (this) {
            task = pending;
            pending = null;
        }
        if (task != null) {
            next.post(task);
        }
    }
}
