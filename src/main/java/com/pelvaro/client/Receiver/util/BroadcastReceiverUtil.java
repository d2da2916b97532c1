/*
 * Sends broadcasts that carry a caller-id extra, including a sign-out broadcast built from a fixed
 * action string. Below API 24 one implicit broadcast is sent. From API 24 on, each matching
 * receiver gets its own copy, addressed by explicit component.
 */
package com.pelvaro.client.Receiver.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public final class BroadcastReceiverUtil {

    private static final String SSO_LOG_OUT = "com.pelvaro.broadcast.SSO_LOG_OUT";
    public static final String CALLER_ID = "CALLER_ID";
    public static final String CALLER_ID_GUID = "{0C441D0C-F29D-4C0C-8465-9F260E96F812}";

    public static void sendBroadCastCompatSignOut(Context context) {
        Intent intent = new Intent();
        intent.setAction(SSO_LOG_OUT);
        sendBroadcastCompat(context, intent);
    }

    public static void sendBroadcastCompat(Context context, Intent intent) {
        // The extra is added to the caller's own intent, so the passed object is changed as well
        // as the copy made below.
        intent.putExtra(CALLER_ID, CALLER_ID_GUID);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            context.sendBroadcast(intent);
        } else {
            // Send an explicit broadcast to each registered receiver
            Intent implicitbroadcastIntent = new Intent(intent);
            implicitbroadcastIntent.putExtra(CALLER_ID, CALLER_ID_GUID);
            final PackageManager pm = context.getPackageManager();
            // Flag 0 applies no extra filtering; when the list is empty, nothing is sent on this
            // branch.
            final List<ResolveInfo> matches = pm.queryBroadcastReceivers(implicitbroadcastIntent, 0);
            for (ResolveInfo resolveInfo : matches) {
                // The same intent is retargeted each pass, so every send names exactly one
                // receiver's package and class.
                implicitbroadcastIntent.setClassName(resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                context.sendBroadcast(implicitbroadcastIntent);
            }
        }
    }
}
