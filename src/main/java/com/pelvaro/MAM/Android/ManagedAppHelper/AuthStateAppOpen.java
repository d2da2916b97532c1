/*
 * Requests an app package over HTTP and, once an APK has been unpacked, hands it to an installer.
 * execute calls openAppURL, which rewrites the URL and adds gateway headers when the network
 * location is Outside, drops any fragment, and sends a GET with the resources token. On HTTP 200
 * the response entity is stored on the thread for the download state to read, and execute selects
 * that state next. A failed request is repeated once by selecting this state again, after which
 * the next optional state is chosen. executeUI runs later with the APK path in the params, records
 * it in the profile database, sets package broadcast preferences and starts either the system
 * installer or the upgrade activity.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.deliveryservices.mam.broadcast.PackageBroadcast;
import com.pelvaro.client.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.client.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class AuthStateAppOpen extends AuthState
{
	protected Context wContext;

	private static final String TAG = "AuthState:AppOpen";
	private static final String PACKAGE_ARCHIVER = "application/vnd.android.package-archive";
	private static final String ZIP_MIME_TYPE = "application/zip";
	private static final String UPGRADE_CLASSNAME = "com.pelvaro.MAM.Android.ManagedAppHelper.MAMUpgrade";
	/**
	 * Counts retries across calls to execute on this instance; with the check below only one retry
	 * is made, e.g. 0 leads to a retry, 1 leads to giving up.
	 */
	int wRetry = 0;

	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler authInfo)
	{

		// Prepare to open an app download.
		thread.mParams.bUpgrade = false;
		// On either exception below only a log entry is written and no next state is set here.
		try
		{
			if (openAppURL(thread, ZIP_MIME_TYPE))
			{
				// Continue with downloading the app.
				thread.setNextState(thread.wASAppDownload);
			}
			else
			{
				if (wRetry < 1)
				{
					wRetry++;
					thread.setNextState(thread.wASAppOpen);
				}
				else
				{
					Log.d(TAG, "http entity is null even after retrying attempt, hence upgrade might fail");
					thread.setNextOptionalAuthState();
				}
			}
		}
		catch (ClientProtocolException ex)
		{
			Log.e(TAG, "Client Protocol Exception = " + Log.getStackTraceString(ex));
		}
		catch (IOException ex)
		{
			Log.e(TAG, "IO Exception = " + Log.getStackTraceString(ex));
		}
	}

	private boolean openAppURL(AuthenticateToStoreThread ast, String mimeType) throws ClientProtocolException,
			IOException
	{
		boolean ret = false;
		String url;
		Map<String, String> extraHeaders = null;
		HttpRequestParameters requests = null;

		// Outside the network the request goes through the gateway, so the URL is translated and
		// gateway headers are sent; inside, the URL is used as given with no extra headers.
		if (ast.mParams.authInfo.wProfileData.m_dsInfo.networkLocation
				== NetworkLocationDiscoveryResult.NetworkLocation.Outside)
		{
			// Translate our URL
			url = ast.mParams.authInfo.wProfileData.m_dsInfo.agAuthInfo.urlRewriter.translateUrl(
					new URL(ast.mParams.appUrl)).toExternalForm();
			extraHeaders = ast.mParams.authInfo.wProfileData.m_dsInfo.agAuthInfo.getAGHeaders();
			requests = new HttpRequestParameters(mimeType, null, extraHeaders);
		}
		else
		{
			url = new String(ast.mParams.appUrl);
			requests = new HttpRequestParameters(mimeType, null, null);
		}

		int index;
		if ((index = url.indexOf('#')) != -1)
		{
			url = url.substring(0, index);
		}

		HttpResponse response = HttpHelpers.ReceiveHttpGetResponse(ast.mParams.authInfo.wProfileData.m_httpClient,
				url, ast.mParams.authInfo.wProfileData.m_dsInfo.resourcesToken.getToken(), requests, null);

		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity httpEntity = response.getEntity();

		switch (statusCode)
		{
			case 200:
			{
				Log.d(TAG, "Received HTTP 200 response ");
				// The entity is kept unconsumed so the download state can read the zip stream from
				// it.
				ast.wHttpEntity = httpEntity;
				ret = true;
				break;
			}
			case 404:
			{
				Header errorHeader;
				Log.e(TAG, "openAppURL : Received unexpected HTTP " + statusCode + " for URL" + url);

				if (null != (errorHeader = response.getFirstHeader("X-Citrix-Error-Reason")))
				{
					Log.d(TAG, errorHeader.getValue());
				}
				else
				{
					// default message
					Log.d(TAG, "StatusDeliveryServicesErrorNotFound");
				}
				httpEntity.consumeContent();
			}
			default:
			{
				Log.e(TAG, "Received HTTP " + statusCode + " response");
				// For any status other than 200 the body is consumed and false is returned, which
				// makes execute retry or move on.
				httpEntity.consumeContent();
			}
		}
		return ret;
	}

	public void executeUI(Activity activity, AuthenticateToStoreParams pars,
			AsyncTaskEventHandler handler, ProfileDatabase db)
	{

		// Should only get here if there was a single APK
		if (pars.appApk != null)
		{
			File filepath = new File(pars.appApk);
			if (filepath.exists())
			{
				// The profile database records the package, its directory and the APK path before
				// any installer is started.
				db.updateMAMInstallerAppState(pars.pkgName, pars.appDir, 3, pars.appApk);
				SharedPreferences sharedPref = activity.getSharedPreferences(
						PackageBroadcast.SHARED_PREF_PACKAGEBROADCAST, Context.MODE_PRIVATE);
				SharedPreferences.Editor shareEditor = sharedPref.edit();
				// Flags naming this package are committed to the package broadcast preferences
				// before any activity is launched.
				shareEditor.putBoolean(PackageBroadcast.BROADCAST_PACKAGE_INSTALLER, true);
				shareEditor.putString(PackageBroadcast.BROADCAST_PACKAGES_LIST, pars.pkgName);
				shareEditor.commit();
				// start package installer intent (pre-ICS compatibility)
				if (Build.VERSION.SDK_INT < 14)
				{
					// Below API level 14 the APK is opened through an ACTION_VIEW intent on a file
					// URI with the package archive MIME type.
					Intent intentInstall = new Intent(Intent.ACTION_VIEW);
					intentInstall.setDataAndType(Uri.fromFile(filepath),
							"application/vnd.android.package-archive");
					intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intentInstall);
				}
				else
				{
					// From API 14 on, the upgrade activity in this app's own package is started
					// with the APK path, package name, icon and app name as extras, and a separate
					// upgrade-install flag is committed first.
					Intent upgradeIntent = new Intent();
					upgradeIntent.setClassName(activity.getPackageName(), UPGRADE_CLASSNAME);
					upgradeIntent.putExtra("apkFile", pars.appApk);
					upgradeIntent.putExtra("pkgname", pars.pkgName);
					upgradeIntent.putExtra("icon", pars.appIcon);
					upgradeIntent.putExtra("appName", pars.appName);
					upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean(PackageBroadcast.BROADCAST_PACKAGE_UPGRADEINSTALLER, true);
					editor.commit();
					activity.startActivity(upgradeIntent);
				}
			}
			else
			{
				// A missing APK file is only logged; no database entry or preference is changed.
				Log.e("APk Not found", "ApkFile Not Found");
			}
		}
	}
}
