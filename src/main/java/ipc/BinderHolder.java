package ipc;

import android.content.Context;
import android.content.Intent;

/**
 * Holds this process's part in the session manager's binder exchange (0 the master, 1 a client process) and
 * the last launch intent that passed through it.
 */
public class BinderHolder {
    private static final BinderHolder INSTANCE = new BinderHolder();
    private int mode = -1;
    private Intent lastIntent;

    public static BinderHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void init(int mode) {
        this.mode = mode;
        this.lastIntent = null;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized void track(Context context, Intent intent) {
        if (intent != null) {
            this.lastIntent = intent;
        }
    }

    /** An intent with neither data nor extras carries no launch and is not handled. */
    public synchronized boolean handleIntent(Context context, Intent intent) {
        if (intent == null || (intent.getData() == null && intent.getExtras() == null)) {
            return false;
        }
        track(context, intent);
        return true;
    }
}
