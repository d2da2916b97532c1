/*
 * Opens an app store details page for a package by building a market details URI into a view
 * intent. The intent starts in a new task, so a non-activity context can launch it. A null context
 * is logged and ignored, and a wrapper supplies one fixed package name.
 */
package com.pelvaro.xmhl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PlayStoreLauncher {

	// Opens the store page for the given package name.
	protected static void goToPlayStore3(Context ctx, String appUrlOrPackageName) {
	    if(ctx == null) {
	        Log.d("XMHL:Installer", "Received null context for goToPlayStore()");
	        return;
	    }

		Log.d("XMHL:Installer", "goToPlayStore: " + appUrlOrPackageName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + appUrlOrPackageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	protected static void goToZenprisePlayStore(Context ctx) {
        goToPlayStore3(ctx, "com.zenprise");
	}
}
