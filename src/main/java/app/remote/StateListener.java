package app.remote;

/**
 * Told when the session manager has closed all of its sessions.
 */
public interface StateListener {
    void onServiceKilled();
}
