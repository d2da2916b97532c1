/*
 * Keeps at most one pending delayed launch per work spec id. schedule cancels any earlier runnable
 * for the same id, then posts a new one on the RunnableScheduler with the time left until the
 * spec's next run time. cancel removes and cancels the pending runnable. When a runnable fires, it
 * hands the spec to the WorkLauncher.
 */
package app.work.delay;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;

import java.util.HashMap;
import java.util.Map;

import model.WorkSpec;

public class DelayedWorkTracker {
    static final String tag = Logger.tagWithPrefix("DelayedWorkTracker");
    final WorkLauncher launcher;
    private final RunnableScheduler scheduler;
    /**
     * Maps a work spec id to its pending runnable, so a repeated schedule or cancel can find the
     * runnable to cancel.
     */
    private final Map runnables;

    public DelayedWorkTracker(WorkLauncher launcher, RunnableScheduler scheduler) {
        this.launcher = launcher;
        this.scheduler = scheduler;
        runnables = new HashMap<>();
    }

    public void schedule(WorkSpec workSpec) {
        // Rescheduling the same id first cancels the earlier runnable, so the spec is launched
        // once, at the new time.
        Runnable remove = (Runnable) runnables.remove(workSpec.id);
        if (remove != null) {
            scheduler.cancel(remove);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().a(tag, String.format("Scheduling work %s", workSpec.id));
                launcher.launch(workSpec);
            }
        };
        // The entry stays in the map after the runnable fires and is replaced or removed only by a
        // later schedule or cancel.
        runnables.put(workSpec.id, runnable);
        long currentTimeMillis = System.currentTimeMillis();
        RunnableScheduler scheduler2 = this.scheduler;
        // The delay is the next run time minus the current time; a run time already past gives a
        // negative delay.
        long delay = workSpec.calculateNextRunTime() - currentTimeMillis;
        scheduler2.scheduleWithDelay(delay, runnable);
    }

    public void cancel(String workSpecId) {
        Runnable remove = (Runnable) runnables.remove(workSpecId);
        if (remove != null) {
            scheduler.cancel(remove);
        }
    }
}
