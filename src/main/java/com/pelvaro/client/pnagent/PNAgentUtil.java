/*
 * Static helpers for the profile and store-connection code. They read credentials from launch
 * intents, and they encrypt or decrypt saved account passwords in the ProfileDatabase, refreshing
 * the ProfileProxy after each write so its cached data stays current. Password writes go through
 * savePassword, which stores the cipher text with the encryptor's IV type; reads go through
 * getAccountPassword, which uses that stored type to pick the matching decryptor. Other helpers
 * turn server addresses into URLs and host names, resolve a profile row from a launch URI, open
 * web views, compose bitmaps and start log or feedback emails. Shared state is the
 * DefaultProfileKey preference and the volatile runningAppName.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.EmailUtils;
import com.pelvaro.client.Platform;
import com.pelvaro.client.UriParsers.LaunchAppUriParser;
import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultAdvEdition;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultStdEdition;
import com.pelvaro.client.feedbackproviders.FeedbackProvider;
import com.pelvaro.client.logcollector.LogCollectorTask;
import com.pelvaro.client.logcollector.LogCollectorTaskResult;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.security.SecretKeyDecryptor;
import com.pelvaro.client.security.SecretKeyEncryptor;
import com.pelvaro.client.webview.WebViewActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PNAgentUtil
{
	/**
	 * Edge length in pixels of the square bitmap that getUpgradeBadge builds.
	 */
	private static final int BITMAP_FIXED_SIZE = 64;
	/**
	 * Placed before the device feedback information in the body that sendFeedbackEmail composes.
	 */
	private static final String RequestHelpMessageContentPrefix = "Here are my ideas for improving Citrix Receiver on Android : \n\n";
	/**
	 * Returned by getLocalIPAddress when Util.getDeviceIp yields no address.
	 */
	private static final String LoopbackAddress = "127.0.0.1";
	/**
	 * Custom action launchWebView tries first. If no activity handles it, startActivity throws
	 * ActivityNotFoundException, which selects the internal WebViewActivity instead.
	 */
	private static final String WorkWebViewIntentActionView = "com.pelvaro.browser.intent.action.VIEW";
	
	/**
	 * Stores the currently running (or last run) application name.
	 */
	private static volatile String runningAppName = null;

	/**
	 * Uses the current display size rather than the Configuration value. Width strictly less than
	 * height is portrait; anything else is landscape, so a square 800x800 display reports
	 * landscape.
	 */
	public static int getScreenOrientation(Activity activity)
	{
		@SuppressWarnings("deprecation")
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = Platform.getDisplaySize(display);
		int orientation;

		if (size.x < size.y)
			orientation = Configuration.ORIENTATION_PORTRAIT;
		else
			orientation = Configuration.ORIENTATION_LANDSCAPE;

		return orientation;
	}

	/**
	 * Only the presence of the extra decides; its value is never read.
	 */
	public static boolean intentDescribesDatabaseProfile(Intent intent)
	{
		return intent.hasExtra("DatabaseRowIdKey");
	}

	public static boolean intentDescribesWidgetOrSearchManagerLaunch(Intent intent)
	{
		return intent.hasExtra(
                "intentKeyFavoriteApp");
	}

	/**
	 * Returns null when the extra is absent. Otherwise it returns a clone, so wiping the returned
	 * array leaves the intent's own array untouched.
	 */
	public static char[] getPasswordFromIntent(Intent intent)
	{
		char[] password = null;
		if (intent.hasExtra("IntentPasswordKey"))
			password = intent.getCharArrayExtra("IntentPasswordKey")
			        .clone();
		return password;
	}

	/**
	 * Reads only the first row of the profile cursor and closes the cursor before converting. The
	 * result is null when there is no row, no stored password, or decryption yields nothing.
	 */
	public static char[] getPasswordFromDatabase(Context context,
	        int profileId, ProfileDatabase m_db)
	{
		String password = null;
		Cursor c = m_db.getProfile(profileId);
		if (c.moveToFirst())
			password = getAccountPassword(context, c);
		c.close();

		return password == null ? null : password.toCharArray();
	}
	
	/**
	 * Takes the cipher blob from "cipherpassword" and the "passwordIV" int that savePassword
	 * stored with it. That int chooses the decryptor instance, and the plaintext is decoded as
	 * UTF-8 to mirror the encoding used when saving. Returns null when the column is null or
	 * decryption returns null.
	 */
	public static String getAccountPassword(Context context, Cursor accountCursor)
	{
		String password = null;
		
		byte[] cipherText = accountCursor.getBlob(accountCursor
				.getColumnIndex("cipherpassword"));
		if (cipherText != null)
		{
			int ivType = accountCursor.getInt(accountCursor
					.getColumnIndex("passwordIV"));
			
			SecretKeyDecryptor decryptor = SecretKeyDecryptor.createInstance(
					context, ivType);
			byte[] plainText = decryptor.getPlainText(cipherText);
			if (plainText != null)
			{
				try
				{
					// UTF-8 is a charset every Java platform must support, so the catch below is
					// not expected to run.
					password = new String(plainText, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
		return password;
	}

	/**
	 * Same pattern as getPasswordFromIntent: null when the extra is absent, otherwise a clone of
	 * the intent's array.
	 */
	public static char[] getRsaPasscodeFromIntent(Intent intent)
	{
		char[] rsaPasscode = null;
		if (intent.hasExtra("RsaPasscodeKey"))
			rsaPasscode = intent.getCharArrayExtra("RsaPasscodeKey")
			        .clone();
		return rsaPasscode;
	}

	public static String getRsaPinFromIntent(Intent intent)
	{
		String rsaPin = null;
		if (intent.hasExtra("RsaPinKey"))
			rsaPin = intent.getStringExtra("RsaPinKey");
		return rsaPin;
	}

	/**
	 * Narrows the id to int with a cast, so only ids within int range round-trip through
	 * getLastSuccessfulLoginProfileId. commit writes synchronously before returning.
	 */
	public static void setLastSuccessfulProfileLogin(Context context,
	        long profileId)
	{
		SharedPreferences.Editor editor = PreferenceManager
		        .getDefaultSharedPreferences(context).edit();
		editor.putInt("DefaultProfileKey", (int) profileId);
		editor.commit();
	}

	/**
	 * A password counts as saved when the profile's cipherpassword column is non-null. A null
	 * cursor or an empty cursor gives false.
	 */
	public static boolean isPasswordSaved(int profileId, ProfileDatabase db)
	{
		boolean bPasswordSaved = false;
		Cursor profileCursor = db.getProfile(profileId);

		if (profileCursor != null)
		{
			if (profileCursor.getCount() > 0)
			{
				// Move to the first row before reading data.
				if (profileCursor.moveToFirst())
				{
					bPasswordSaved = !profileCursor.isNull(profileCursor
					        .getColumnIndex("cipherpassword"));
				}
			}
			profileCursor.close();
		}
		return bPasswordSaved;
	}

	/**
	 * Takes the policy from the server config parser. Nothing happens when db is null or the row
	 * id is -1. When saving is allowed, m_password is re-stored through savePassword, which
	 * ignores a null password. When it is not allowed, any stored password is removed.
	 */
	public static void setAccountPasswordSavePolicy(Context context, ProfileDatabase db, ProfileData profileData)
	{
		// set the account password save policy
		boolean bAllowPasswordSave = profileData.m_configXmlParser.isPasswordSaveAllowed();
		int profileRowId = profileData.getProfileRowId();
		ProfileProxy profileProxy = profileData.getProfileProxy();
		
		if (db != null && profileRowId != -1)
		{
			db.setPasswordSavePolicy(profileRowId, bAllowPasswordSave);

			// if password save is not allowed remove the password from db if it is present in the db
			// else save the current password used to login
			if (!bAllowPasswordSave)
				db.removePassword(profileRowId);
			else
				PNAgentUtil.savePassword(profileData.m_password, context, db, profileProxy, profileRowId);

			// refresh profile data
			if (profileProxy != null)
			{
				// Runs after both the policy write and the password write or removal, so the proxy
				// rereads the final state.
				profileProxy.refresh();
			}
		}
	}
	
	/**
	 * Acts only when a password is already stored, so an account without a saved password never
	 * gains one here. Arrays.equals compares contents; null against non-null counts as a change,
	 * but a null newPassword is then ignored by savePassword.
	 */
	public static void handlePasswordChange(char[] newPassword, char[] oldPassword, Context context, ProfileDatabase db, ProfileProxy profileProxy, int profileRowId)
	{
		if (PNAgentUtil.isPasswordSaved(profileRowId, db))
		{
			// if user changed the password for an existing db account update the result to db
			if (!Arrays.equals(oldPassword, newPassword))
			{
				PNAgentUtil.savePassword(newPassword, context, db, profileProxy, profileRowId);
			}
		}
	}
	
	/**
	 * Saves only when both new values are non-empty and at least one differs ignoring case. For
	 * example, "Alice" to "alice" with the same domain is not saved. The emptiness check also
	 * keeps saveUserNameAndDomain from throwing.
	 */
	public static void handleUsernameDomainChange(String newUserName, String oldUserName, String newDomainName, String oldDomainName,
												  ProfileDatabase db, ProfileProxy profileProxy, int profileRowId)
	{
		if(!TextUtils.isEmpty(newUserName) && !TextUtils.isEmpty(newDomainName)){
			if (!(newUserName.equalsIgnoreCase(oldUserName)) || !(newDomainName.equalsIgnoreCase(oldDomainName)))
			{
				PNAgentUtil.saveUserNameAndDomain(newUserName, newDomainName, db, profileProxy, profileRowId);
			}
		}
	}

	/**
	 * Prefers the in-memory password and builds a new String from it. Only when that is null does
	 * it decrypt the stored copy, using the same column and IV steps as the cursor overload. The
	 * cursor is closed whether or not a row was found.
	 */
	public static String getAccountPassword(char[] m_password, ProfileDatabase db, int profileRowId, Context m_context)
	{
		String password = null;
		if (m_password == null)
		{
			Cursor profileCursor = db.getProfile(profileRowId);
			if (profileCursor != null)
			{
				if (profileCursor.moveToFirst())
				{
					byte[] cipherText = profileCursor.getBlob(profileCursor
							.getColumnIndex("cipherpassword"));
					if (cipherText != null)
					{
						int ivType = profileCursor.getInt(profileCursor
								.getColumnIndex("passwordIV"));
						SecretKeyDecryptor decryptor = SecretKeyDecryptor
								.createInstance(m_context, ivType);
						byte[] plainText = decryptor.getPlainText(cipherText);
						if (plainText != null)
						{
							try
							{
								password = new String(plainText, "UTF-8");
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				profileCursor.close();
			}
		}
		else
		{
			password = new String(m_password);
		}
		return password;
	}
	
	/**
	 * Encodes the password as UTF-8, encrypts it with the shared SecretKeyEncryptor, and stores it
	 * together with getEncryptionIVType so getAccountPassword can select the matching decryptor. A
	 * null password does nothing. If db is null or the row id is -1, encryption still runs but
	 * nothing is stored.
	 */
	public static void savePassword(char[] password, Context m_context,
			ProfileDatabase m_db, ProfileProxy m_profileProxy,
			int m_profileRowId)
	{
		if (password != null)
		{
			try
			{
				byte[] clearText = new String(password).getBytes("UTF-8");
				if (clearText != null)
				{
					final SecretKeyEncryptor encryptor = SecretKeyEncryptor
							.getInstance(m_context);
					final byte[] cipherText = encryptor.getCipherText(clearText);
					if (cipherText != null && m_profileRowId != -1
							&& m_db != null)
					{
						m_db.setPassword(m_profileRowId, cipherText,
								encryptor.getEncryptionIVType());

						// refresh profile data
						if (m_profileProxy != null)
						{
							m_profileProxy.refresh();
						}
					}
					// Zeroes the plaintext byte buffer whether or not it was stored, so those
					// bytes do not remain in memory after the call.
					Arrays.fill(clearText, (byte) 0);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Update the username and domain name for given profile row ID.
	 * @param username
	 * @param domain
	 * @param db
	 * @param profileProxy
	 * @param profileRowId
	 */
	public static void saveUserNameAndDomain(String username, String domain,
			ProfileDatabase db, ProfileProxy profileProxy, int profileRowId)
	{
		// Throws for a null or empty value before any database write, so a partial update never
		// happens.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain))
			throw new IllegalArgumentException("Username or domain name cannot be null");		
		db.updateAccountCredentials(profileRowId, username, domain);
		
		if (profileProxy != null)
		{
			profileProxy.refresh();			
		}
	}

	public static String getLocalIPAddress()
	{
		String localIp = "";

		byte[] address = Util.getDeviceIp();

		if (address != null)
		{
			int addressLen = 4;

			for (byte raw : address)
			{
				localIp += raw & 0xFF;

				if (--addressLen > 0)
				{
					localIp += ".";
				}
			}
		}
		else
		{
			// The loopback fallback keeps callers from receiving an empty string when no device
			// address exists.
			Log.e("getLocalIPAddress",
			        "Unable to get IP address returning loopback address");
			localIp = LoopbackAddress;
		}

		return localIp;
	}

	public static URL getUrl(String urlString) throws MalformedURLException
	{
		List<String> protocols = Arrays.asList("http://", "https://");
		boolean bMatchingProtocolFound = false;

		for (String protocol : protocols)
		{
			if (urlString.trim().startsWith(protocol))
			{
				bMatchingProtocolFound = true;
				break;
			}
		}

		if (bMatchingProtocolFound == false)
		{
			urlString = "http://" + urlString;
		}

		URL storeUrl = new URL(urlString);
		return storeUrl;
	}

	public static String buildConfigXmlUrl(String storeAddressAndPath,
	        String defaultPath)
	{
		String fqdnHostName = null;
		try
		{
			URL url = getUrl(storeAddressAndPath);

			// If there is nothing in the path use a default one
			if (url.getPath().equals("") || url.getPath().equals("/"))
			{
				// getPort returns -1 when the address has no port; the constructor treats that as
				// the protocol default, so no port is written.
				url = new URL(url.getProtocol(), url.getHost(), url.getPort(),
				        defaultPath);
			}

			fqdnHostName = url.toExternalForm();
		}
		catch (MalformedURLException e)
		{

		}
		catch (Exception e)
		{

		}
		return fqdnHostName;
	}

	/**
	 * Tries sources in order: the explicit row id carried by the URI, then a lookup by profile
	 * name, then a lookup by server address. A later lookup runs only while the id is still -1,
	 * and a blank name or address skips its lookup.
	 */
	public static int getProfileIdFromUri(LaunchAppUriParser uriParser,
	        ProfileDatabase db)
	{
		int profileId = uriParser.getDatabaseProfileRowId();
		if (profileId == -1L)
		{
			String profileName = uriParser.getProfileName();
			if (!TextUtils.isEmpty(profileName))
				profileId = db.getRowIdForProfileByName(profileName);
			
			if (profileId == -1L)
			{
				String serverAddress = uriParser.getAddress();
				if (!TextUtils.isEmpty(serverAddress))
				{
					profileId = db.getRowIdForProfileByServerAddress(serverAddress);
				}
			}
		}
		return profileId;
	}

	/**
	 * Returns -1 when setLastSuccessfulProfileLogin has never been called.
	 */
	public static int getLastSuccessfulLoginProfileId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
		        "DefaultProfileKey", -1);
	}

	/**
	 * Picks the result class from m_agType: 0 gives AgAuthResultStdEdition, 1 gives
	 * AgAuthResultAdvEdition, and 2 or any other value gives AgAuthResultEntEdition. The given
	 * status is then set on the new object.
	 */
	public static AgAuthResult createRSAAuthResultError(
	        AccessGatewayInformation agInfo, AsyncTaskStatus result)
	{
		AgAuthResult agAuthResutRSAError;

		switch (agInfo.m_agType)
		{
		case 0:
			agAuthResutRSAError = new AgAuthResultStdEdition();
			break;
		case 1:
			agAuthResutRSAError = new AgAuthResultAdvEdition();
			break;
		case 2:
			agAuthResutRSAError = new AgAuthResultEntEdition();
			break;
		default:
			agAuthResutRSAError = new AgAuthResultEntEdition();
			break;
		}
		agAuthResutRSAError.setTaskResult(result);
		return agAuthResutRSAError;
	}

	/**
	 * Exactly these four statuses count as network-related; every other status returns false.
	 */
	public static boolean isNetworkRelatedError(AsyncTaskStatus taskResult)
	{
		return taskResult == AsyncTaskStatus.StatusIOException
		        || taskResult == AsyncTaskStatus.StatusInvalidAddress
		        || taskResult == AsyncTaskStatus.StatusSocketTimeout
		        || taskResult == AsyncTaskStatus.StatusMalformedUrlException;
	}

	/**
	 * Shows a short toast, centered on tablets and in the default position otherwise.
	 */
	public static void showToastCore(Context c, String toastString)
	{
		Toast t = Toast
		        .makeText(c, toastString, Toast.LENGTH_SHORT);
		if (Platform.isTabletDevice(c))
			t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	/**
	 * Creates a Progress Dialog with a message.
	 * 
	 * @param c
	 *            The Context.
	 * @param message
	 *            The message to display.
	 * @param onCancelListener
	 *            Listener for canceling it.
	 * @param isCancellable
	 *            Whether it is cancellable.
	 * @return The ProgressDialog.
	 */

	public static ProgressDialog createProgressDialog(Context c,
	        String message, DialogInterface.OnCancelListener onCancelListener,
	        boolean isCancellable)
	{
		return com.pelvaro.client.gui.ProgressDialog.createProgressDialog(c, message,
		        onCancelListener, isCancellable);
	}

	/**
	 * Launches web-view with navigation controls.
	 * @param context
	 * @param address is URL to launch web view.
	 * @param pageTitle is a Title for web page. Show as custom title in caption of dialog.
	 * @param startForResult is Intent Started for Result or for no Result.
	 * @return true if intent is started, false otherwise.
	 */
	public static boolean launchWebView(Activity context,final String address, final String pageTitle,boolean startForResult)
	{
		return launchWebView(context, address, null, pageTitle, true, startForResult);
	}
	
	/**
	 * Launches web-view without navigation controls.
	 * @param context
	 * @param address is URL to launch web view.
	 * @param pageTitle is a Title for web page. Show as custom title in caption of dialog.
	 * @param bShowNavigationControls is ignored; navigation controls are never shown.
	 * @param startForResult is Intent Started for Result or for no Result.
	 * @return true if intent is started, false otherwise.
	 */
	public static boolean launchWebViewWithoutNavigationControl(Activity context,final String address, final String pageTitle,boolean bShowNavigationControls,boolean startForResult)
	{
		return launchWebView(context, address, null, pageTitle, false, startForResult);
	}
	
	/**
	 * Overload that passes cookie headers on to the started activity; navigation controls are
	 * always off, whatever flag is passed.
	 */
	public static boolean launchWebViewWithoutNavigationControl(Activity context,final String address, ArrayList<String> cookieHeaders, final String pageTitle,boolean bShowNavigationControls,boolean startForResult)
	{
		return launchWebView(context, address, cookieHeaders, pageTitle, false, startForResult);
	}
	
	/**
	 * An address that fails URLUtil.isValidUrl shows an error toast and returns false. A valid
	 * address first goes to the work browser action, then falls back to WebViewActivity with the
	 * URL, nav-control flag and title as extras. An ActivityNotFoundException thrown while
	 * starting the fallback is not caught here. True means a start call returned without throwing.
	 */
	private static boolean launchWebView(Activity context,final String address, ArrayList<String> cookieHeaders, final String pageTitle,boolean bShowNavigationControls,boolean startForResult)
	{
		boolean bResult = true;
		if(URLUtil.isValidUrl(address))
		{
			try 
			{
				// Try the work browser first; fall back to the internal web view.
				Intent webViewIntent = new Intent(PNAgentUtil.WorkWebViewIntentActionView, Uri.parse(address));
				webViewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Standard browser extra that identifies the calling application by its package
				// name.
				webViewIntent.putExtra("com.android.browser.application_id", context.getPackageName());
				// When the task is reset from the launcher, this activity is cleared from it, so
				// returning to the app does not land in the browser.
				webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startWebViewIntent(context, webViewIntent, cookieHeaders, startForResult);
			}
			catch(ActivityNotFoundException e)
			{
				Intent webViewIntent = new Intent(context, WebViewActivity.class);
				webViewIntent.putExtra("APP_URL",address);
				webViewIntent.putExtra("showNavControls", bShowNavigationControls);
				webViewIntent.putExtra("PAGE_TITLE_KEY", pageTitle);
				startWebViewIntent(context, webViewIntent, cookieHeaders, startForResult);
			}
			catch (NullPointerException e) 
			{
				e.printStackTrace();
				bResult = false;
				PNAgentUtil.showToastCore(context, context.getResources().getString(R.string.errorStartingUrl));
			}	
		}
		else
		{
			bResult = false;
			PNAgentUtil.showToastCore(context, context.getResources().getString(R.string.errorStartingUrl));
		}
		
		return bResult;
	}
	
	/**
	 * Attaches cookie headers only for a non-empty list. Request code 1000 is the code an
	 * onActivityResult handler sees for web views started for a result.
	 */
	private static void startWebViewIntent(Activity context, Intent webViewIntent, ArrayList<String> cookieHeaders, boolean startForResult) throws ActivityNotFoundException
	{
		if (cookieHeaders != null && !cookieHeaders.isEmpty())
		{
			webViewIntent.putExtra("COOKIE_HEADER_ARRAY", cookieHeaders);
		}
		
		if(startForResult)
		{
			context.startActivityForResult(webViewIntent, 1000);
		}
		else
		{
			context.startActivity(webViewIntent);
		}
	}

	/**
	 * Draws the original into a new ARGB_8888 bitmap of the same size through an INNER blur mask
	 * of radius 40. getTransparentBitmap below does the same with radius 45.
	 */
	public static Bitmap getBlurredBitmap(Bitmap originalBitmap)
	{
		Bitmap blurredBitmap = Bitmap.createBitmap(originalBitmap.getWidth(),
		        originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(blurredBitmap);
		Paint p = new Paint();
		BlurMaskFilter blurFilter = new BlurMaskFilter(40,
		        BlurMaskFilter.Blur.INNER);
		p.setMaskFilter(blurFilter);
		c.drawBitmap(originalBitmap, 0, 0, p);
		return blurredBitmap;
	}

	public static Bitmap getTransparentBitmap(Bitmap originalBitmap)
	{
		Bitmap transBitmap = Bitmap.createBitmap(originalBitmap.getWidth(),
		        originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(transBitmap);
		Paint p = new Paint();
		BlurMaskFilter blurFilter = new BlurMaskFilter(45,
		        BlurMaskFilter.Blur.INNER);
		p.setMaskFilter(blurFilter);
		c.drawBitmap(originalBitmap, 0, 0, p);
		return transBitmap;
	}

	/**
	 * Scales the original to 64x64, then overlays the upgrade bitmap shrunk by 10 pixels on each
	 * side at the top-right corner. For example, a 30x30 badge becomes 20x20 drawn at x=44, y=0. A
	 * badge 10 pixels or smaller on a side gives a non-positive size, which createScaledBitmap
	 * rejects.
	 */
	public static Bitmap getUpgradeBadge(Bitmap originalBitmap,
	        Bitmap upgradeBitmap, boolean m_isTabletDevice)
	{
		Bitmap finalBitmap = Bitmap.createBitmap(BITMAP_FIXED_SIZE,
		        BITMAP_FIXED_SIZE, Bitmap.Config.ARGB_8888);
		Canvas upgradeCanvas = new Canvas(finalBitmap);

		Bitmap b1 = Bitmap.createScaledBitmap(originalBitmap, BITMAP_FIXED_SIZE,
		        BITMAP_FIXED_SIZE, true);
		upgradeCanvas.drawBitmap(b1, 0, 0, null);

		Bitmap b2 = Bitmap.createScaledBitmap(upgradeBitmap,
		        upgradeBitmap.getWidth() - 10, upgradeBitmap.getHeight() - 10,
		        true);
		upgradeCanvas.drawBitmap(b2, b1.getWidth() - b2.getWidth(), 0, null);
		return finalBitmap;
	}

	/**
	 * This method is used to extract the hostname from server addresses to set
	 * as common name(CN) in certificates
	 * 
	 * @param serverAddress
	 *            is a server address which may lack an http or https protocol
	 * @return is a hostname of the server address eg. passed address is
	 *         server.fqdn.com/Store/35 this method returns server.fqdn.com
	 */
	public static String getHostCommonName(String serverAddress)
	{
		String commonName = serverAddress;
		List<String> protocols = Arrays.asList("http://",
		        "https://");
		boolean bMatchingProtocolFound = false;

		for (String protocol : protocols)
		{
			if (serverAddress.startsWith(protocol))
			{
				bMatchingProtocolFound = true;
				break;
			}
		}

		if (bMatchingProtocolFound == false)
		{
			serverAddress = "https://" + serverAddress;
		}

		try
		{
			URL url = new URL(serverAddress);
			commonName = url.getHost();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return commonName;
	}

	/**
	 * Returns null rather than an empty array for both null and empty input.
	 */
	public static char[] getCharArray(String input)
	{
		char[] data = null;

		if (!TextUtils.isEmpty(input))
		{
			data = input.toCharArray();
		}

		return data;
	}

	/**
	 * Stops with a toast when the app's external files directory is unavailable. Otherwise it runs
	 * LogCollectorTask on that directory, wrapped with a progress dialog and a logger tagged with
	 * taskLogTag. onPostExecute then opens an email with the collected log attached, or shows a
	 * failure toast.
	 */
	public static void showSendLog(final Activity context, final String taskLogTag)
	{
		File storageDir = context.getExternalFilesDir(null);
		if (storageDir == null)
		{
			Toast.makeText(context,
				context.getString(R.string.failedToGetLogs), Toast.LENGTH_SHORT)
				.show();
			return;
		}

		LogCollectorTask logCollectorTask = new LogCollectorTask()
		{
			@Override
			public void onPostExecute(
					IAsyncTask<String, Void, LogCollectorTaskResult> task,
					LogCollectorTaskResult result)
			{
				if (result.getStatus())
				{
					// Passes false to getFeedbackInformationString, where sendFeedbackEmail passes
					// true.
					String feedbackEmailText = context
							.getString(R.string.messageContentPrefixForApplicationLogs)
							+ FeedbackProvider.getInstance(context)
									.getFeedbackInformationString(false);

					EmailUtils.startEmailActivity(
							context,
							context.getString(R.string.sendApplicationLogs),
							null,
							context.getString(R.string.sendApplicationLogs),
							feedbackEmailText, result.getLogFilePath());
				}

				else
				{
					Toast
							.makeText(
									context,
									context.getString(R.string.failedToGetLogs),
									Toast.LENGTH_SHORT).show();
				}
			}
		};

		DelegatingAsyncTask.create(
				DelegatingAsyncTask.wrapWithProgressDialog(logCollectorTask,
						new AsyncTaskEventHandler(context)),
				IAsyncTask.Impl.getTaskLogger(taskLogTag))
				.execute(new String[] { storageDir.getAbsolutePath() });
	}

	/**
	 * Builds the body as the fixed prefix, the feedback information, a blank line and the
	 * localized body text. It is sent to a fixed recipient with no attachment.
	 */
	public static void sendFeedbackEmail(Activity activity)
	{
		String feedbackInformationString = FeedbackProvider.getInstance(
		        activity).getFeedbackInformationString(true);

		int sendFeedbackEmailResourceId = com.pelvaro.Receiver_Classic.R.string.sendFeedbackBody_en;
		String feedbackEmailBody = activity
		        .getString(sendFeedbackEmailResourceId).toString();

		EmailUtils.startEmailActivity(
		        activity,
		        activity.getString(R.string.sendFeedback),
		        new String[] { "feedback@vendor.example" },
		        activity.getString(com.pelvaro.Receiver_Classic.R.string.sendFeedbackSubject_en),
		        RequestHelpMessageContentPrefix + feedbackInformationString
		                + "\n\n" + feedbackEmailBody, null);
	}
	
	/**
	 * The field is volatile, so a value set on one thread is visible to getRunningAppName on
	 * others. The last write wins.
	 */
	public static void setRunningAppName(String appName)
	{
		runningAppName = appName;
	}
	
	/**
	 * Returns null until setRunningAppName has been called.
	 */
	public static String getRunningAppName()
	{
		return runningAppName;
	}
}
