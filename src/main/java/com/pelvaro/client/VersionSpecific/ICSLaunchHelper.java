package com.pelvaro.client.VersionSpecific;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The package installer of Android 4.0 (ICS) and later, which hands its result back to the activity that starts it
 * (request code 1004).
 */
public class ICSLaunchHelper {
    public static final int REQUEST_INSTALL_PACKAGE = 1004;

    public static void launchUpgradeInstaller(Activity activity, File apk, String packageName) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, activity.getPackageName());
        activity.startActivityForResult(intent, REQUEST_INSTALL_PACKAGE);
    }
}
