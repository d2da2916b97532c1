/*
 * Remote task that asks the update service to complete an update, passing the caller package, the
 * completion extras and a CompleteUpdateCallback that settles taskSource.
 */
package app.update;

import android.os.IInterface;
import android.os.RemoteException;

import internal.IAppUpdateService;
import internal.RemoteTask;
import tasks.ResultSource;

final class CompleteUpdateTask extends RemoteTask {

    final UpdateService manager;
    final ResultSource taskSource;
    final String packageName;

    /**
     * The first source goes to RemoteTask; the second is the one that this task and its callback
     * settle.
     */
    CompleteUpdateTask(UpdateService updateService, ResultSource source, ResultSource resultSource, String packageName) {
        super(source);
        this.manager = updateService;
        this.taskSource = resultSource;
        this.packageName = packageName;
    }

    @Override
    protected final void execute() {
        UpdateService updateService = this.manager;
        try {
            // The bound service interface is cast to IAppUpdateService before the call.
            IInterface serviceInterface = updateService.serviceConnection.getService();
            ((IAppUpdateService) serviceInterface).completeUpdate(UpdateService.callerPackage(updateService),
                    UpdateService.completeExtras(),
                    new CompleteUpdateCallback(updateService, taskSource));
        } catch (RemoteException e) {
            // A RemoteException is logged with the stored package name and fails taskSource with a
            // RuntimeException that wraps it.
            UpdateService.logger().error(e, "completeUpdate(%s)", this.packageName);
            taskSource.setException(new RuntimeException(e));
        }
    }
}
