package callbacks;

/**
 * Told when the process behind a registered remote callback dies.
 */
public interface DeathCallback {
    void onCallbackDied(Object callback);

    void onCallbackDied(Object callback, Object cookie);
}
