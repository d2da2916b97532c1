/*
 * Adapts an Activity to IntentSenderStarter so the update flow can launch a pending intent's
 * sender for a result on that activity.
 */
package app.update;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import intents.IntentSenderStarter;

final class ActivityIntentLauncher implements IntentSenderStarter {

    final Activity activity;

    ActivityIntentLauncher(AppUpdateManagerImpl appUpdateManagerImpl, Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void start(IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        // Forwards every argument unchanged; a SendIntentException from the activity propagates to
        // the caller of start.
        activity.startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }
}
