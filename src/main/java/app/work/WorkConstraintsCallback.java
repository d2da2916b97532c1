package app.work;

import java.util.List;

/**
 * Receives batches of work ids from WorkConstraintsTracker, which calls it while holding its lock.
 */
public interface WorkConstraintsCallback {

    /**
     * Called with the ids of the work whose constraints are all met.
     *
     * @param workSpecIds The ids of the work whose constraints are met.
     */
    void onConstraintsMet(List<String> workSpecIds);

    /**
     * Called with the ids of the work whose constraints are not met.
     *
     * @param workSpecIds The ids of the work whose constraints are not met.
     */
    void onConstraintsUnmet(List<String> workSpecIds);
}
