package app.hdx.launch;

/**
 * Supplies the callbacks handed over when a multi-window session is started.
 */
public interface SessionHost {
    /**
     * Both callbacks are passed as-is to the session manager when a hosted session starts.
     */
    Runnable getFailureAction();
    Runnable getSuccessAction();
}
