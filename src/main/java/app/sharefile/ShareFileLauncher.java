package app.sharefile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to control the ShareFile application
 *
 */
public class ShareFileLauncher {
	/**
	 * Set once from the application context in the private constructor, so every call made through
	 * the singleton shares that one context.
	 */
	private Context context = null;
	private ShareFileLauncher() {
		context = CitrixApplication.getInstance().getContext();
	}

	/**
	 * bind actions from receiver to ShareFile.
	 */
	Map actionMap = buildActionMap();

	/**
	 * Maps a receiver action name to the ShareFile intent action, for example "viewItem" to
	 * "com.pelvaro.sharefile.VIEW".
	 */
	private Map buildActionMap() {
		Map actionMap = new HashMap();
		actionMap.put("viewItem", "com.pelvaro.sharefile.VIEW");

		return actionMap;
	}
	/**
	 * Gets singleton instance.
	 */
	public static ShareFileLauncher getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The holder class is loaded only on the first getInstance() call, so the instance is built
	 * lazily and the class loader makes that build thread-safe without locking.
	 */
	private static abstract class SingletonHolder {
		static final ShareFileLauncher instance = new ShareFileLauncher();
	}


	/**
	 * A null context is logged and ignored. NEW_TASK is set because the context may not be an
	 * activity.
	 */
	protected static void openPlayStore(Context context, String pkgName) {
		if (context == null) {
			AppLogger.info("ShareFileAdapter",
					"Received null context for goToPlayStore()");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="+pkgName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Throws ActivityNotFoundException if no app handles market URIs, so callers have to catch
		// it.
		context.startActivity(intent);
	}

	private boolean isPackageInstalled(Context context, final String packagename) {
		PackageManager pm = context.getPackageManager();
		boolean appInstalled = false;
		try {
			// Only the lookup matters here. NameNotFoundException is the sole signal that the
			// package is absent.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
			AppLogger.info("ShareFileAdapter",
					"App not found.");
		}

		return appInstalled;
	}

	/**
	 * Opens the ShareFile page in the Play Store.
	 */
	public void openShareFile() {
		try {
			// Any failure to start the store activity is logged and swallowed, so this method
			// never throws that exception.
			openPlayStore(context, "com.pelvaro.sharefile");
		} catch (ActivityNotFoundException ex) {
			AppLogger.info("ShareFileAdapter", ex.getMessage());
		}
	}

	/**
	 * Returns whether ShareFile App is installed in device or not
	 */
	public boolean isShareFileInstalled() {

		// Either of the two package names counts as ShareFile being installed.
		if (isPackageInstalled(context, "com.pelvaro.sharefile") ||
				isPackageInstalled(context,"com.sharefile.xenmobile")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the app with the given package name is installed in device or not
	 */
	public boolean isAppInstalled(String packageName) {

		if (isPackageInstalled(context, packageName)) {
			return true;
		}
		return false;
	}
}
