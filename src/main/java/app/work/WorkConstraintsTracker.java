/*
 * Combines seven constraint controllers, covering battery, storage and network conditions, into
 * one view of which work may run. Controllers report to this tracker through
 * ConstraintController.Callback. On a met report it keeps only the ids that no controller still
 * constrains and forwards them to WorkConstraintsCallback, while unmet reports pass straight
 * through. setTrackedWork hands every controller the same set of work, and every entry point takes
 * one shared lock, so callbacks to the client also run under it.
 */
package app.work;

import android.content.Context;

import androidx.work.Logger;

import app.constraints.BatteryChargingController;
import app.constraints.BatteryNotLowController;
import app.constraints.ConstraintController;
import app.constraints.NetworkConnectedController;
import app.constraints.NetworkMeteredController;
import app.constraints.NetworkNotRoamingController;
import app.constraints.NetworkUnmeteredController;
import app.constraints.StorageNotLowController;
import app.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class WorkConstraintsTracker implements ConstraintController.Callback
{

    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
    private final Object lock;
    private final ConstraintController[] trackers;
    private final WorkConstraintsCallback mCallback;

    public WorkConstraintsTracker(Context context, TaskExecutor taskExecutor, WorkConstraintsCallback callback) {
        // Controllers get the application context, which outlives any activity or service passed
        // in.
        Context appContext = context.getApplicationContext();
        mCallback = callback;
        trackers = new ConstraintController[]{
                new BatteryChargingController(appContext, taskExecutor),
                new BatteryNotLowController(appContext, taskExecutor),
                new StorageNotLowController(appContext, taskExecutor),
                new NetworkConnectedController(appContext, taskExecutor),
                new NetworkUnmeteredController(appContext, taskExecutor),
                new NetworkNotRoamingController(appContext, taskExecutor),
                new NetworkMeteredController(appContext, taskExecutor)};
        lock = new Object();
    }

    @Override
    public void onConstraintMet(List list) {
        synchronized (lock)
        {
            // The list starts empty each time, so the client may receive an empty list when
            // another controller still blocks every reported id.
            List<String> workSpecIds = new ArrayList<>();
                for(Object o: list)
                {
                    String workSpecId = (String)o;
                    // A met report from one controller is not enough: work that needs both
                    // charging and an unmetered network passes only when neither controller
                    // constrains it.
                    if (isUnconstrained(workSpecId)) {
                        Logger.get().debug(TAG, String.format("Constraints met for %s", workSpecId));
                        workSpecIds.add(workSpecId);
                    }
                }

            if (mCallback !=null)
            {
                mCallback.onConstraintsMet(workSpecIds);
            }
        }
    }

    @Override
    public void onConstraintNotMet(List list) {
        synchronized (lock)
        {
            if (mCallback !=null)
                mCallback.onConstraintsUnmet(list);
        }
    }

    public boolean isUnconstrained(String workSpecId) {
        synchronized (lock) 
        {
            for (ConstraintController tracker: trackers)
            {
                // Stops at the first controller that constrains the id, so the log names only that
                // one.
                if (tracker.isWorkSpecConstrained(workSpecId)) {
                    Logger.get()
                            .a(TAG,
                                    String.format(
                                            "Work %s constrained by %s",
                                            workSpecId,
                                            tracker.getClass().getSimpleName()));
                    return false;
                }
            }
            return true;
        }
    }

    public void setTrackedWork(Iterable workSpecs)
    {
        synchronized (lock)
        {
            // Detach the callback while the tracked work is replaced
            for (final ConstraintController tracker: trackers)
            {
                // Callbacks are detached first so that no controller reports while the others
                // still hold the old work set, which isUnconstrained would otherwise consult in
                // the middle of the update.
                tracker.setCallback(null);
            }

            for (final ConstraintController tracker: trackers)
            {
                tracker.replace(workSpecs);
            }
            for (final ConstraintController tracker: trackers)
            {
                // Callbacks are reattached only after every controller has the new set.
                tracker.setCallback(this);
            }
        }
    }

    public void reset()
    {
        synchronized (lock)
        {
            for (final ConstraintController tracker: trackers)
            {
                tracker.reset();
            }
        }
    }

}
