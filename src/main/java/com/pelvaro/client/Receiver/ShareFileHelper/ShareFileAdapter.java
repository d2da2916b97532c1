/*
 * Lazily created singleton that checks whether either of two app packages is installed, opens the
 * store page for the main one, and holds a command-to-action map. The context comes from the
 * application object when the instance is first built, and every check uses it.
 */
package com.pelvaro.client.Receiver.ShareFileHelper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.util.HashMap;
import java.util.Map;

public class ShareFileAdapter {
    public static final String SHAREFILE_PACKAGE_NAME = "com.pelvaro.sharefile";
    public static final String PAS_SHAREFILE_PACKAGE_NAME = "com.sharefile.xenmobile";
    public static final String SHAREFILE_OPEN_IN_ACTIVITY = "com.sharefile.mobile.tablet.activities.WorkspaceEntryPointActivity";
    public static final String PARAMETER_ITEMURL = "itemUrl";
    public static final String PARAMETER_COMMAND = "command";
    public static final String PARAMETER_LAUNCH = "launch";

    private static final String TAG = "ShareFileAdapter";

    private Context mContext = null;

    /**
     * Built once per instance; its only entry maps "viewItem" to a VIEW action string.
     */
    Map<String, String> mShareFileCommandMap = CreateShareFileCommandMap();

    /**
     * Private, so the only instance is the one LazyHolder creates.
     */
    private ShareFileAdapter() {
        mContext = CitrixApplication.getInstance().getContext();
    }

    /**
     * INSTANCE is built on the first getInstance call, and JVM class initialization runs it
     * exactly once even across threads.
     */
    private static class LazyHolder {
        static final ShareFileAdapter INSTANCE = new ShareFileAdapter();
    }

    private Map<String, String> CreateShareFileCommandMap() {

        Map<String, String> commandMap = new HashMap<>();
        commandMap.put("viewItem" , "com.pelvaro.sharefile.VIEW");
        return commandMap;
    }

    public Map<String, String> getCommandMap() {
        return mShareFileCommandMap;
    }

    public static ShareFileAdapter getInstance() {
        return LazyHolder.INSTANCE;
    }

    public boolean isShareFileInstalled() {

        // True if either the main package or the alternate package is present.
        return isPackageInstalled(mContext, SHAREFILE_PACKAGE_NAME) || isPackageInstalled(mContext, PAS_SHAREFILE_PACKAGE_NAME);
    }

    public boolean isShareFileInstalled(String packageName) {

        return isPackageInstalled(mContext, packageName);
    }

    /**
     * No activity handling the market URI is logged and swallowed, so callers get no signal that
     * nothing opened.
     */
    public void installShareFile() {
        try {
            goToPlayStore(mContext, SHAREFILE_PACKAGE_NAME);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    protected static void goToPlayStore(Context context, String packageName) throws ActivityNotFoundException {
        if (context == null) {
            Log.e(TAG, "Received null context for goToPlayStore()");
            return;
        }
        Log.d(TAG, "goToPlayStore: " + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // NEW_TASK is required when starting an activity from a non-Activity context such as the
        // application context used here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // The return value is ignored; only whether NameNotFoundException is thrown decides
            // the result.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
