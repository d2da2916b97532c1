package app.tunnel2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the executor used by the tunnel
 */
public abstract class TunnelExecutors {

    /**
     * A cached pool creates threads on demand and reuses idle ones, so there is no limit on how
     * many connections run at once.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Creates a new cached thread pool in case the executor has been
     * shutdown
     */
    public static void renewExecutor() {
        // Replaces the pool only after it has been shut down, so callers can resubmit work. This
        // method is not synchronized.
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
    }
}
