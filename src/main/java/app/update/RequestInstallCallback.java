/*
 * Receives the service's update-info reply; after the base class removes and logs the task, an
 * error code other than zero fails the result with InstallException. A zero code turns the bundle
 * into an update info through UpdateService.parseUpdateInfo.
 */
package app.update;

import android.os.Bundle;

import com.google.android.play.core.install.InstallException;

import internal.Logger;
import tasks.ResultSource;

final class RequestInstallCallback extends InstallCallbackBase {

    /**
     * Holds the same UpdateService as the inherited manager field.
     */
    final UpdateService manager2;
    private final String packageName;

    RequestInstallCallback(UpdateService updateService, ResultSource source, String packageName) {
        super(updateService, new Logger("OnRequestInstallCallback"), source);
        this.manager2 = updateService;
        this.packageName = packageName;
    }

    @Override
    public final void onRequestInfo(Bundle bundle) {
        super.onRequestInfo(bundle);
        int resultCode = UpdateService.errorCode(bundle);
        if (resultCode != 0) {
            InstallException exception = new InstallException(UpdateService.errorCode(bundle));
            ResultSource source = this.taskSource;
            source.setException(exception);
            return;
        }
        ResultSource source = this.taskSource;
        // The package name stored at construction is passed, along with this instance's service
        // and the bundle, to parseUpdateInfo.
        source.setResult(UpdateService.parseUpdateInfo(manager2, bundle, packageName));
    }
}
