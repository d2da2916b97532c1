/*
 * Implements AppUpdateManager by sending info and completion requests to UpdateService with the
 * app's own package name. Listener changes are delegated to InstallStateHelper.
 * startUpdateFlowForResult wraps the activity in an IntentSenderStarter and hands off to
 * launchUpdateFlow, which enforces the one-launch rule.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import intents.IntentSenderStarter;
import listeners.InstallListener;
import tasks.AsyncResult;

final class AppUpdateManagerImpl implements AppUpdateManager {

    private final UpdateService updateService;
    private final InstallStateHelper installHelper;
    private final Context context;
    /**
     * Bound to the main looper at construction, so anything posted to it runs on the main thread.
     */
    private final Handler mainHandler;

    AppUpdateManagerImpl(UpdateService updateService, InstallStateHelper installHelper, Context context) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.updateService = updateService;
        this.installHelper = installHelper;
        this.context = context;
    }

    @Override
    public final boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Default options disable asset pack deletion, so only a primary immediate or flexible
        // intent can be launched from here, never a fallback.
        AppUpdateOptions options = AppUpdateOptions.defaultOptions(appUpdateType);
        // A null activity returns false before any launcher is built.
        if (activity == null) {
            return false;
        }
        IntentSenderStarter intentLauncher = new ActivityIntentLauncher(this, activity);
        return launchUpdateFlow(appUpdateInfo, intentLauncher, options, requestCode);
    }

    @Override
    public final synchronized void registerListener(InstallListener listener) {
        installHelper.registerListener(listener);
    }

    @Override
    public final AsyncResult requestUpdateInfo() {
        return updateService.requestUpdateInfo(context.getPackageName());
    }

    @Override
    public final AsyncResult requestCompleteUpdate() {
        return updateService.completeUpdate(context.getPackageName());
    }

    @Override
    public final synchronized void unregisterListener(InstallListener listener) {
        installHelper.unregisterListener(listener);
    }

    public final boolean launchUpdateFlow(AppUpdateInfo appUpdateInfo, IntentSenderStarter intentLauncher, AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException {
        // Any null argument, or an info with no intent for these options, returns false without
        // marking anything.
        if (appUpdateInfo != null && intentLauncher != null && options != null && appUpdateInfo.allowsUpdate(options)) {
            // Each update info can launch its flow only once.
            if (appUpdateInfo.isIntentLaunched()) {
                return false;
            }
            // The info is marked before start is called, so if start throws SendIntentException
            // the info still counts as launched and a retry with it returns false.
            appUpdateInfo.markIntentLaunched();
            // Non-null here, since allowsUpdate has just checked getPendingIntent with the same
            // options.
            IntentSender intentSender = appUpdateInfo.getPendingIntent(options).getIntentSender();
            // Passes no fill-in intent, zero flag masks and values, and no options bundle.
            intentLauncher.start(intentSender, requestCode, null, 0, 0, 0, null);
            return true;
        } else {
            return false;
        }
    }
}
