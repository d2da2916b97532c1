/*
 * Gives one shared RxSchedulers, created when the class loads, to every caller.
 */
package schedulers;

/**
 * Hands out the process-wide RxSchedulers.
 */
public final class SchedulerProvider {
    private static final RxSchedulers schedulers = new RxSchedulers();

    private SchedulerProvider() {
    }

    public static RxSchedulers get() {
        return schedulers;
    }
}
