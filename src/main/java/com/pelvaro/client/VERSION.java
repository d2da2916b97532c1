package com.pelvaro.client;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version string, read once from the package's version name: the screens call
 * initialize(context) before getVersionString() goes into the user agent, feedback mails,
 * the rating dialog and analytics.
 */
public final class VERSION {

	private static String s_versionString = "";

	private VERSION() {
	}

	public static synchronized void initialize(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			s_versionString = name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			s_versionString = "";
		}
	}

	public static synchronized String getVersionString() {
		return s_versionString;
	}
}
