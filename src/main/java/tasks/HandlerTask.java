package tasks;

import android.os.Handler;

/**
 * A piece of work that the caller starts with execute(), with the handler of the thread it
 * belongs to at hand.
 */
public abstract class HandlerTask {
    protected final Handler handler;

    protected HandlerTask(Handler handler) {
        this.handler = handler;
    }

    public abstract void execute();
}
