/*
 * Receives the service's completion reply and settles the pending result: an error code other than
 * zero fails it with InstallException, and zero completes it with a null result.
 */
package app.update;

import android.os.Bundle;

import com.google.android.play.core.install.InstallException;

import internal.Logger;
import tasks.ResultSource;

final class CompleteUpdateCallback extends InstallCallbackBase {

    CompleteUpdateCallback(UpdateService updateService, ResultSource source) {
        super(updateService, new Logger("OnCompleteUpdateCallback"), source);
    }

    @Override
    public final void onCompleteUpdate(Bundle bundle) {
        // The superclass call runs first, so the task is removed from the service connection and
        // logged before the result is set.
        super.onCompleteUpdate(bundle);
        int resultCode = UpdateService.errorCode(bundle);
        if (resultCode != 0) {
            InstallException exception = new InstallException(UpdateService.errorCode(bundle));
            ResultSource source = this.taskSource;
            source.setException(exception);
            return;
        }
        ResultSource source = this.taskSource;
        source.setResult(null);
    }
}
