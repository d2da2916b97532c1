/*
 * Opens an app's store page and checks through PackageManager whether a package is installed.
 */
package com.pelvaro.client.Receiver.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.pelvaro.client.Receiver.util.AppLogger

object PlayStoreHelper {
    private const val TAG = "PlaystoreInstallHelper"

    fun openPlayStore(context: Context?, packageName: String) {
        // A null context is logged and ignored, so callers get no exception.
        if (context == null) {
            AppLogger.warn(TAG, "Received null context for goToPlayStore()")
            return
        }

        AppLogger.verbose(TAG, "goToPlayStore: $packageName")
        val playStoreIntent = Intent(Intent.ACTION_VIEW)
        playStoreIntent.data = Uri.parse("market://details?id=$packageName")
        // Needed to start an activity from a context that may not be an Activity.
        playStoreIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(playStoreIntent)
    }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        return try {
            // getPackageInfo throws NameNotFoundException for an absent package, and the returned
            // info itself is unused.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            AppLogger.warn(TAG, "App not found.")
            false
        }
    }

}
