/*
 * Public contract for in-app updates: request update info or completion as an AsyncResult,
 * register and unregister install listeners, and start an update flow from an activity while
 * reporting whether one was started.
 */
package app.update;

import listeners.InstallListener;
import tasks.AsyncResult;

public interface AppUpdateManager {

    boolean startUpdateFlowForResult(AppUpdateInfo updateInfo,
                                     int updateType,
                                     android.app.Activity activity,
                                     int requestCode)
            throws android.content.IntentSender.SendIntentException;

    void registerListener(InstallListener listener);

    AsyncResult requestUpdateInfo();

    AsyncResult requestCompleteUpdate();

    void unregisterListener(InstallListener listener);
}
