/*
 * Remote task that asks the update service for update info about a package. It sends the caller
 * package, extras built from the queried package name, and a RequestInstallCallback that settles
 * taskSource with the parsed result.
 */
package app.update;

import android.os.IInterface;
import android.os.RemoteException;

import internal.IAppUpdateService;
import internal.RemoteTask;
import tasks.ResultSource;

final class RequestUpdateInfoTask extends RemoteTask {

    final UpdateService manager;
    final String packageName;
    final ResultSource taskSource;

    /**
     * Unlike CompleteUpdateTask, this constructor takes the package name before the result source;
     * the first source goes to RemoteTask.
     */
    RequestUpdateInfoTask(UpdateService updateService, ResultSource source, String packageName, ResultSource resultSource) {
        super(source);
        this.manager = updateService;
        this.packageName = packageName;
        this.taskSource = resultSource;
    }

    @Override
    protected final void execute() {
        try {
            IInterface serviceInterface = manager.serviceConnection.getService();
            UpdateService updateService = manager;
            ((IAppUpdateService) serviceInterface).requestUpdateInfo(UpdateService.callerPackage(updateService),
                    UpdateService.requestExtras(updateService, this.packageName),
                    new RequestInstallCallback(manager, taskSource, this.packageName));
        } catch (RemoteException e) {
            // A RemoteException is logged with the package name and fails taskSource with a
            // RuntimeException that wraps it.
            UpdateService.logger().error(e, "requestUpdateInfo(%s)", this.packageName);
            taskSource.setException(new RuntimeException(e));
        }
    }
}
