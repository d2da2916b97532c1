/*
 * Base for update service callbacks that share the service, a named logger and the pending
 * ResultSource. Both reply methods remove that source from the service connection and log the
 * method name. Subclasses call them before settling the result.
 */
package app.update;

import android.os.Bundle;

import internal.Logger;
import internal.UpdateServiceCallback;
import tasks.ResultSource;

abstract class InstallCallbackBase extends UpdateServiceCallback {

    final UpdateService manager;
    final Logger logger;
    final ResultSource taskSource;

    InstallCallbackBase(UpdateService updateService, Logger logger, ResultSource source) {
        super();
        this.manager = updateService;
        this.logger = logger;
        this.taskSource = source;
    }

    @Override
    public void onRequestInfo(Bundle bundle) {
        manager.serviceConnection.removeTask(taskSource);
        logger.log("onRequestInfo");
    }

    @Override
    public void onCompleteUpdate(Bundle bundle) {
        manager.serviceConnection.removeTask(taskSource);
        logger.log("onCompleteUpdate");
    }
}
