/*
 * Applies logging-policy changes delivered by broadcast to CtxLog. onReceive acts only on intents
 * whose action equals SettingPreferences.GetReciverFilterTag(). For those, TakeActionOnIntent
 * checks each known extra on its own and forwards its value to the matching CtxLog call, so one
 * intent can change any combination of settings.
 */
package com.pelvaro.worx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CtxPolicyChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "com.pelvaro.worx.sdk.CtxPolicyChangeReceiver";
    /**
     * Extras missing from the intent leave their setting unchanged. Because hasExtra is checked
     * first, the getIntExtra defaults apply only when the key is present but holds a value of
     * another type.
     */
    private void TakeActionOnIntent(Context context, Intent intent) {

        if (intent.hasExtra("CtxLogClearingTime")) {
            long value = intent.getLongExtra("CtxLogClearingTime", 0);
            // The clearing time is read as a long, unlike the other extras, so a value stored as
            // an int falls back to 0.
            CtxLog.clearLogs(value);
            Log.v(TAG,"clearlog");
        }
        if(intent.hasExtra("CtxLogEnable")) {
            Log.v(TAG,"LogEnabled");
            int value = intent.getIntExtra("CtxLogEnable", 0);
            // Only the exact value 1 enables logging; any other number, including the fallback 0,
            // disables it.
            CtxLog.enable((value == 1), true);
        }
        if(intent.hasExtra("CtxLogMaxFileCount")) {
            Log.v(TAG,"file count");
            int value = intent.getIntExtra("CtxLogMaxFileCount", 5);
            CtxLog.setMaxFileCount(value, true);
        }
        if(intent.hasExtra("CtxLogMaxFileSize")) {
            Log.v(TAG,"File Size");
            int value = intent.getIntExtra("CtxLogMaxFileSize", 2);
            CtxLog.setMaxFileSize(value, true);
        }
        if(intent.hasExtra("CtxLogLevel")) {
            Log.v(TAG,"log level");
            int Value = intent.getIntExtra("CtxLogLevel", 15);
            CtxLog.setLevel(Value, true);
        }

        if(intent.hasExtra("CtxLogTarget")) {
            Log.v(TAG,"log target");
            int value = intent.getIntExtra("CtxLogTarget", 3);
            CtxLog.setTargets(value, true);
        }

        if(intent.hasExtra("CtxPerfLoggerLevel")) {
            Log.v(TAG,"perf logging");
            int value = intent.getIntExtra("CtxPerfLoggerLevel", 0);
            CtxLog.PerfLoggerInit(value, true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(SettingPreferences.GetReciverFilterTag())) {
            TakeActionOnIntent(context, intent);

        } else {
            Log.v(TAG,"Got an invalid intent for setting changes.");
        }
    }

}
