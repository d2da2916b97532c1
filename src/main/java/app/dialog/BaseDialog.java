/*
 * Holds dialog lifecycle state: showing and dismissed flags, an initialized flag, a creation
 * timestamp and a lock object. SettingsItem sets the flags on show and dismiss, and notifies the
 * lock on dismissal when initialized is true.
 */
package app.dialog;

public class BaseDialog {
    private boolean initialized = false;
    private Object lock = new Object();
    public boolean showing = false;
    public boolean dismissed = false;
    private long createdAt = System.currentTimeMillis();

    public long getCreatedAt() {
        return createdAt;
    }

    public Object getLock() {
        return lock;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

}
