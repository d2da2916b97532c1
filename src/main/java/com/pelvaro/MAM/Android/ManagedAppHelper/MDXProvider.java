/*
 * Runs a content provider under the authority "mdx" that other apps in other processes query for
 * managed-app data: launch and refresh bundles, policies XML, profile lists, registration,
 * clipboard, open-in and content-provider group checks, auth tickets and the user name. Each
 * request finds the caller by its Binder calling pid, which ManagedAppHelperService maps to a
 * package name. Each request opens a ProfileDatabase handle and releases it before returning.
 * query and insert pick a handler by the UriMatcher code, so onCreate must have registered the
 * paths first. Many handlers return a one-column MatrixCursor whose single row is a Bundle written
 * to a Parcel, marshalled and Base64-encoded.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.deliveryservices.mam.utils.InstallerUtil;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.mdx.lib.PolicyParser;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Only query and insert do work; delete, update and getType are fixed no-ops, so callers can't
 * change provider data through them.
 */
public class MDXProvider extends ContentProvider {

	/**
	 * Constants
	 */
	final private static String TAG = "MDXProvider";

	final private static String URI_AUTHORITY = "mdx";
	final private static String URI_PATH_APP_LAUNCH = "appLaunch";
	final private static String URI_PATH_APP_REFRESH = "appRefresh";
	final private static String URI_PATH_SVC_LAUNCH = "svcLaunch";
	final private static String URI_PATH_GET_POLICIES_XML = "policiesXML";
	final private static String URI_PATH_ENUM_PROFILES = "enumProfiles";
	final private static String URI_PATH_REGISTER_WITH_PROFILE = "registerWithProfile";
	final private static String URI_PATH_UNREGISTER = "unregister";
	final private static String URI_PATH_DEVICE_CHECK = "deviceCheck";
	final private static String URI_PATH_CLIPBOARD = "clipboard";
	final private static String URI_PATH_OPEN_IN = "openin";
	final private static String URI_PATH_CONTENT_PROVIDER = "contentprovider";
	final private static String URI_PATH_GET_STA_TICKET = "staTicket";
	final private static String URI_PATH_GET_DATA_SAML_TOKEN = "dataSAMLToken";
	final private static String URI_PATH_GET_USERNAME = "getUsername";

	/**
	 * Query parameter names: profileid and pkgId are read for registerWithProfile, refreshPolicies
	 * for appRefresh.
	 */
	final private static String URI_QUERY_PROFILEID = "profileid";
	final private static String URI_QUERY_PKGID = "pkgId";
	final private static String URI_QUERY_POLICY_REFRESH = "refreshPolicies";

	/**
	 * Compared case-sensitively, so refreshPolicies=True or =1 counts as false.
	 */
	final private static String URI_VALUE_TRUE = "true";

	/**
	 * Column names for cursors that carry a single raw value instead of an encoded Bundle.
	 */
	final private static String COLUMN_POLICIES_XML = "PoliciesXML";
	final private static String COLUMN_STA_TICKET = "STATicket";
	final private static String COLUMN_DATA_SAML_TOKEN = "DataSAMLToken";


	/**
	 * The contentprovider query expects its selection as "<securityGroup>:<clientUid>" split on
	 * this character, for example "finance:10123".
	 */
	final private static String CONTENT_PROVIDER_SELECTION_SEPERATOR = ":";


	// URI Matcher Code
	final private static int CODE_APP_LAUNCH             = 1;
	/**
	 * Each code must be distinct and must match a case label in query or insert; a registered path
	 * whose code has no case label falls to the default branch.
	 */
	final private static int CODE_APP_REFRESH            = 2;
	final private static int CODE_GET_POLICIES_XML       = 3;
	final private static int CODE_ENUM_PROFILES          = 4;
	final private static int CODE_REGISTER_WITH_PROFILE  = 5;
	final private static int CODE_UNREGISTER             = 6;
	final private static int CODE_CLIPBOARD              = 7;
	final private static int CODE_OPEN_IN                = 8;
	final private static int CODE_DEVICE_CHECK           = 9;
	final private static int CODE_CONTENT_PROVIDER			= 10;
	final private static int CODE_GET_STA_TICKET			= 11;
	final private static int CODE_GET_DATA_SAML_TOKEN		= 12;
	final private static int CODE_SVC_LAUNCH				= 13;
	final private static int CODE_GET_USERNAME              = 14;

	/**
	 * Serves two roles: the code UriMatcher returns for the bare root URI, and the "not parsed"
	 * sentinel for the client uid in handleContentProviderQuery. An unmatched URI returns
	 * UriMatcher.NO_MATCH, also -1, so both reach the default branch.
	 */
	final private static int INVALID_UID = -1;

	// Member Variables

	/**
	 * Map of URIs to handling Code
	 */
	final private static UriMatcher mURIMatcher = new UriMatcher(INVALID_UID);

	/**
	 * Created in onCreate; the clipboard handlers call it directly, so they depend on onCreate
	 * having run first.
	 */
	private CtxClipboardHelper mCtxclipboardhelper = null;

	/**
	 * Deletes nothing and always reports zero rows affected.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * No MIME type is ever reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Insert into MDX Provider
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Only the clipboard path acts; the returned Uri is null in every case, so the caller
		// can't tell whether the insert was accepted.
		Log.d(TAG, "uri = " + uri.toString());

		// Get the pid of the calling process
		int pid = Binder.getCallingPid();

		// Obtain the handle to database
		ProfileDatabase handle = ProfileDatabase.obtainProfileDatabase(getContext());

		// Match the URI
		int uriType = mURIMatcher.match(uri);

		// Unknown codes are ignored quietly here, unlike query, which logs them.
		switch(uriType) {
		   case CODE_CLIPBOARD:
			   handleClipboardInsert(handle,pid,values);
			   break;

		   default:
			   break;
		}
		// Every obtainProfileDatabase is paired with this release, including unmatched URIs, so no
		// handle stays open after the call.
		ProfileDatabase.releaseProfileDatabase(handle);
		return null;
	}

	/**
	 * Called when the provider is initially registered
	 */
	@Override
	public boolean onCreate() {

		// The helper is built from the application context and kept in this instance, while the
		// matcher below is static and shared by all instances.
		mCtxclipboardhelper  = new CtxClipboardHelper(getContext().getApplicationContext());

		// Add the URI to be matched with the codes
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_APP_LAUNCH, CODE_APP_LAUNCH);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_APP_REFRESH, CODE_APP_REFRESH);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_POLICIES_XML, CODE_GET_POLICIES_XML);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_ENUM_PROFILES, CODE_ENUM_PROFILES);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_REGISTER_WITH_PROFILE, CODE_REGISTER_WITH_PROFILE);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_UNREGISTER, CODE_UNREGISTER);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_CLIPBOARD, CODE_CLIPBOARD);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_OPEN_IN, CODE_OPEN_IN);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_DEVICE_CHECK, CODE_DEVICE_CHECK);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_CONTENT_PROVIDER, CODE_CONTENT_PROVIDER);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_STA_TICKET, CODE_GET_STA_TICKET);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_DATA_SAML_TOKEN, CODE_GET_DATA_SAML_TOKEN);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_SVC_LAUNCH, CODE_SVC_LAUNCH);
		mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_USERNAME, CODE_GET_USERNAME);


		return false;
	}

	/**
	 * URI Query
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Shared by the launch, refresh and svcLaunch cases; it holds the "appType" query
		// parameter, which is null when the caller leaves it out.
		String sAppType;

		Log.d(TAG, "uri = " + uri.toString());

		// Handlers derive the caller's package from this pid, not from URI arguments; the pkgId
		// passed to registerWithProfile is only stored as an identifier.
		int pid = Binder.getCallingPid();

		// Obtain the handle to database
		ProfileDatabase handle = ProfileDatabase.obtainProfileDatabase(getContext());

		// Stays null when enumProfiles finds no package, register arguments are bad, unregister is
		// requested, or a handler itself returns null, so the resolver hands the caller a null
		// cursor.
		Cursor resultCursor = null;

		// Match the URI
		int uriType = mURIMatcher.match(uri);

		switch (uriType) {
		case CODE_APP_LAUNCH:
			sAppType = uri.getQueryParameter("appType");
			resultCursor = handleLaunch(handle, pid, uri, sAppType);
			break;

		case CODE_APP_REFRESH:
			String szPolicyRefresh = uri.getQueryParameter(URI_QUERY_POLICY_REFRESH);
			// refreshPolicies=true gives true; a missing parameter gives null and therefore false.
			boolean bRefreshPolicies = URI_VALUE_TRUE.equals(szPolicyRefresh);
			sAppType = uri.getQueryParameter("appType");
			// appRefresh and svcLaunch share handleRefresh and both request encryption keys; only
			// appRefresh can force a policy refresh.
			resultCursor = handleRefresh(handle, pid, uri, true, bRefreshPolicies, sAppType);
			break;

			case CODE_SVC_LAUNCH:
				sAppType = uri.getQueryParameter("appType");
				resultCursor = handleRefresh(handle, pid, uri, true, false, sAppType);
				break;

			case CODE_GET_POLICIES_XML:
			resultCursor = handlePoliciesXML(handle, pid, uri);
			break;

		case CODE_ENUM_PROFILES:
			// A pid can map to several packages under a shared uid; only the first is used, and no
			// cursor is built when none is found.
			String pkg[] = ManagedAppHelperService.getApplicationPackagesFromPid(getContext(), pid);
			if (pkg != null && pkg.length > 0) {
				String pkgName = pkg[0];
				resultCursor = handleEnumProfiles(handle, pid, uri, pkgName);
			}
			break;

		case CODE_REGISTER_WITH_PROFILE:
			// Gets the package Id from the query parameters and registers with the specified profile
			String sProfileId = uri.getQueryParameter(URI_QUERY_PROFILEID);
			String sPkgId = uri.getQueryParameter(URI_QUERY_PKGID);
			try {
				// This break inside try leaves the whole switch with resultCursor still null.
				if(sPkgId == null || sProfileId == null) {
					Log.e(TAG, "Invalid arguments = " + sProfileId + " " + sPkgId);
					break;
				}

				// "abc" throws NumberFormatException, which is logged and leaves the cursor null;
				// "-1" parses and makes the handler pick the first enumerated profile.
				int nProfileId = Integer.parseInt(sProfileId);
				resultCursor = handleRegisterWithProfile(handle, pid, uri, nProfileId, sPkgId);

			} catch (NumberFormatException e) {
				Log.e(TAG, "Invalid profile Id = " + sProfileId);
			}
			break;

		case CODE_UNREGISTER:
			// Only logs here; handleUnregister is not called from this switch.
			Log.e(TAG, "unregisterWithProfile disabled for this release");
			break;

		   case CODE_CLIPBOARD:
			   resultCursor = handleClipboardQuery(handle,pid,uri,projection,selection);
			   break;

		   case CODE_OPEN_IN:
			   resultCursor = handleOpenInQuery(handle,pid,uri,projection,selection);
			   break;

		   case CODE_DEVICE_CHECK:
			   resultCursor = handleDeviceCheck(handle, pid);
			   break;

		   case CODE_CONTENT_PROVIDER:
				resultCursor = handleContentProviderQuery(handle,pid,uri,projection,selection);
			   break;

		   case CODE_GET_STA_TICKET:
			   resultCursor = handleGetSTATicket(handle, pid);
			   break;

		   case CODE_GET_DATA_SAML_TOKEN:
				resultCursor = handleGetDataSAMLToken(handle, pid);
			   break;

			case CODE_GET_USERNAME:
				resultCursor = handleGetUserName(handle, pid);
				break;

		   default:
			   Log.e(TAG, "Unhandled URI = " + uri.toString());
			   // Unmatched URIs get an empty cursor with no columns rather than null, so callers
			   // can tell an unknown path from a failed known one.
			   resultCursor = new MatrixCursor(new String[] {});
		}

		ProfileDatabase.releaseProfileDatabase(handle);
		return resultCursor;
	}

	/**
	 * MDX doesn't need to support Update request.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}


	/**
	 * Asks the service for an authorized package first. If there is none, it takes the first
	 * package of the pid, runs InstallerUtil.AppUpdateOnInstallSucess for it, and asks once more.
	 * The result can still be null, which every caller checks.
	 */
	private String getAuthorizedApplicationPackageFromPid(ProfileDatabase db, int pid) {
		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		if (pkg == null) {
			// Maybe he just did an install and we have not got around to
			// writing it to the database yet.
			// If so, let's do so now.
			String pkgs[] = ManagedAppHelperService.getApplicationPackagesFromPid(getContext(), pid);
			if (pkgs != null && pkgs.length > 0)
			{
				InstallerUtil.AppUpdateOnInstallSucess(pkgs[0], getContext(), true);
				pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
				// should not work now, verify
				if (pkg != null)
				{
					// Only logs the second lookup's outcome; the non-null package is still
					// returned.
					Log.d("MDXProvider", "Got a non-null package name after trying to finish an install???");
				}
			}
		}

		return  pkg;
	}


	/**
	 * Builds the launch bundle in this order: auth state, a device and app state fetch when the
	 * profile has a device-management id, app info, then encryption keys. It always returns one
	 * row; if no package is found, the row encodes an empty Bundle.
	 */
	private Cursor handleLaunch(ProfileDatabase db, int pid, Uri uri, String sAppType) {
			MatrixCursor resultCursor = new MatrixCursor(new String[] {"AppInfoBundle"});
		// Prepare the result bundle and cursor
		Bundle b = new Bundle();

		// Starts at -1, so the check below always runs getProfileId. getAuthState is then called
		// even if the lookup still yields -1.
		int nProfileId = -1;
		String pkg = getAuthorizedApplicationPackageFromPid(db, pid);
		if (pkg != null) {

			if (nProfileId == -1)
			{
				nProfileId = ManagedAppHelperService.getProfileId(getContext().getPackageManager(), db, pkg);
			}

			// Get auth state
			ManagedAppHelperService.getAuthState(getContext(), nProfileId, db, b);

			if (nProfileId != -1) {

				// An id of -1 from the database means no device-management record for the profile,
				// so the device and app state fetch is skipped.
				int mdmId = db.getDeviceManagementId(nProfileId);
				if (mdmId != -1)
				{
					SilentAuthHandler.getDeviceAndAppState(getContext(), pkg, nProfileId, mdmId);
				}

				ManagedAppHelperService.getApplicationInfo(getContext(), pkg, db, b);

				// Reads the "Policies" string that getApplicationInfo just put into the bundle.
				PolicyParser pp = new PolicyParser(b.getString("Policies"));
				final boolean fEnableEncryption = EncryptionKeyStorage.isEncryptionEnabled(pp);
				if (fEnableEncryption) {
					// Keys are fetched first with the package name as vault name, then again under
					// the security group's vault name if policy names one; both calls write into
					// the same bundle.
					EncryptionKeyStorage eks = new EncryptionKeyStorage(getContext(), db, nProfileId, pkg, pkg, pp);
					eks.getEncryptionKeys(b);
					String securityGroup = EncryptionKeyStorage.getSecurityGroupVaultName(pp);
					if (securityGroup != null) {
						eks = new EncryptionKeyStorage(getContext(), db, nProfileId, pkg, securityGroup, pp);
						eks.getEncryptionKeys(b);
					}
				}
			}
		}

		// Callers must reverse this: Base64-decode, unmarshall the bytes into a Parcel, reset its
		// data position to 0, then readBundle.
		Parcel p = Parcel.obtain();
		p.writeBundle(b);

		// convert the bundle to a String and save it into cursor
		String data = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);
		resultCursor.addRow(new Object[] { data });

		// The Base64 string already holds the bytes, so the Parcel can go back to the pool.
		p.recycle();

		return resultCursor;

	}


	/**
	 * Used for appRefresh and svcLaunch. An unknown caller that is not declared MDXONLY gets
	 * opt-in profile keys. A known caller gets app info, an optional fresh policy fetch and
	 * optional encryption keys. One encoded row is always returned.
	 */
	private Cursor handleRefresh(ProfileDatabase db, int pid,
			Uri uri, boolean bGetEncKeys, boolean bPolicyRefresh, String sAppType) {
		MatrixCursor resultCursor = new MatrixCursor(new String[] {"AppInfoBundle"});
		// Prepare the result bundle and cursor
		Bundle b = new Bundle();
		int nProfileId = -1;
		String pkg = getAuthorizedApplicationPackageFromPid(db, pid);

		// For example, appType "mdxonly" matches case-insensitively and skips opt-in, while a null
		// or any other value tries it.
		if ( (pkg == null) && ( ! com.pelvaro.mdx.lib.MDXProvider.CitrixAppType.MDXONLY.name().equalsIgnoreCase(sAppType) ) )
		{
			// lets look to see if this is an optin attempt
			// note: when hint is not present, we must be conservative, so attempt the optin if it is not an MDXONLY

			String pkgs[] = ManagedAppHelperService.getApplicationPackagesFromPid(getContext(), pid);
			if (pkgs != null && pkgs.length > 0)
			{
				String optinPackage = pkgs[0];
				// Only the first profile whose certificate hash matches is offered, under the same
				// OPT_IN keys that handleRegisterWithProfile writes.
				Cursor profiles = handleEnumProfiles(db, pid, uri, optinPackage);
				if (profiles != null)
				{
					if (profiles.moveToFirst())
					{
						// handleEnumProfiles stores _id as a string; MatrixCursor.getInt parses it
						// back to an int.
						int profileId = profiles.getInt(profiles.getColumnIndex("_id"));
						if (profileId != -1)
						{
							String profileName = profiles.getString(profiles.getColumnIndex("profileName"));
							String hostName = profiles.getString(profiles.getColumnIndex("hostName"));
							// manufacture profile info to send back in order to opt in to this kind of app
							final String KeyOptInProfileId = "OPT_IN_PROFILE_ID";
							final String KeyOptInProfileName = "OPT_IN_PROFILE_NAME";
							final String KeyOptInProfileAddress = "OPT_IN_PROFILE_ADDRESS";
							b.putInt(KeyOptInProfileId, profileId);
							b.putString(KeyOptInProfileName, profileName);
							b.putString(KeyOptInProfileAddress, hostName);
						}
					}
					profiles.close();
				}
			}
		}

		// Opt-in runs only when pkg is null, so at most one of the two blocks fills the bundle.
		if (pkg != null) {
			if (nProfileId == -1)
			{
				// getApplicationInfo both fills the bundle and returns the profile id, -1 when the
				// app is not registered.
				nProfileId = ManagedAppHelperService.getApplicationInfo(getContext(), pkg, db, b);
			}

			// A forced refresh replaces the bundle's "Policies" with freshly fetched XML and
			// stamps "PolicyTime" with the current epoch milliseconds.
			if (nProfileId != -1 && bPolicyRefresh) {
				final String szPolicies = SilentAuthHandler.getPoliciesXML(getContext(), pkg, nProfileId);
				b.putString("Policies", szPolicies);
				// Update the current policy time
				b.putLong("PolicyTime", Calendar.getInstance().getTimeInMillis());
			}

			if (bGetEncKeys)
			{
				// Encryption keys are fetched whenever bGetEncKeys is set, even when nProfileId is
				// still -1.
				PolicyParser pp = new PolicyParser(b.getString("Policies"));
				final boolean fEnableEncryption = EncryptionKeyStorage.isEncryptionEnabled(pp);
				if (fEnableEncryption) {
					EncryptionKeyStorage eks = new EncryptionKeyStorage(getContext(), db, nProfileId, pkg, pkg, pp);
					eks.getEncryptionKeys(b);
					String securityGroup = EncryptionKeyStorage.getSecurityGroupVaultName(pp);
					if (securityGroup != null) {
						eks = new EncryptionKeyStorage(getContext(), db, nProfileId, pkg, securityGroup, pp);
						eks.getEncryptionKeys(b);
					}
				}
			}

		} else {
			// Also logged on the opt-in path, which still returns its row with the OPT_IN keys.
			Log.e(TAG, "Failed to find package name from pid");
		}

		// convert the bundle to a String and save it into cursor
		Parcel p = Parcel.obtain();
		p.writeBundle(b);

		String data = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);

		resultCursor.addRow(new Object[] { data });

		// As per the best practices
		p.recycle();
		return resultCursor;
	}

	/**
	 * Uses the service lookup directly, without the install fallback in
	 * getAuthorizedApplicationPackageFromPid. It returns a cursor with zero rows when the package
	 * or profile is not found.
	 */
	private Cursor handlePoliciesXML(ProfileDatabase db, int pid, Uri uri) {
		MatrixCursor c = new MatrixCursor(new String[] {COLUMN_POLICIES_XML});

		// Prepare the result bundle and cursor
		Bundle b = new Bundle();

		// Get the package name from pid
		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		if(pkg != null) {

			// check if this app is registered.
			int nProfileId = ManagedAppHelperService.getApplicationInfo(getContext(), pkg, db, b);
			if(nProfileId == -1) {
				Log.e(TAG, "Got invalid profile id getting policies xml");
			}
			else
			{
				String policiesXML = b.getString("Policies");
				c.addRow(new Object[] { policiesXML });
			}
		} else {
			Log.e(TAG, "Got invalid package name getting policies xml");
		}

		return c;
	}

	/**
	 * Lists profiles for a package only when it has exactly one signing-certificate hash. Each app
	 * row for that package whose mdxCertificateHash equals that hash adds one row holding its
	 * profile's _id, profileName and hostName as strings. Several matching app rows can produce
	 * several rows, including repeats of one profile.
	 */
	private Cursor handleEnumProfiles(ProfileDatabase db, int pid, Uri uri, String pkg) {
		String[] projection = { "_id", "profileName", "hostName"};
		MatrixCursor newCursor = new MatrixCursor(projection);

		PackageManager pm = getContext().getPackageManager();

		Integer certs[] = ManagedAppHelperService.getCertsFromPM(pm, pkg);

		// For example, a package signed with two certificates yields two hashes and an empty
		// cursor.
		if (certs != null && certs.length == 1)
		{
			Cursor appcursor = db.getApplicationByMAMPackageName(pkg);

			if (appcursor != null) {

				if (appcursor.moveToFirst()) { // positions at first row

					do
					{
						int apphash = appcursor.getInt(appcursor.getColumnIndex("mdxCertificateHash"));
						// The stored hash is read as an int and compared with the package
						// manager's value by intValue, so both sides must use the same hash form.
						if (certs[0].intValue() == apphash)
						{
							int index = appcursor.getInt(appcursor.getColumnIndex("ProfileId"));

							Cursor profilecursor = db.getProfileWithColumns(index, projection);

							if (profilecursor != null) {

								if (profilecursor.moveToFirst()) { // positions at first row

									newCursor.addRow(new Object[] { profilecursor.getString(profilecursor.getColumnIndex("_id")),
											profilecursor.getString(profilecursor.getColumnIndex("profileName")),
											profilecursor.getString(profilecursor.getColumnIndex("hostName"))});
								}

								profilecursor.close();
							}
						}

					} while (appcursor.moveToNext());
				}

				appcursor.close();
			}
		}

		return newCursor;
	}


	/**
	 * Registers the caller's own package, taken from the pid, with a profile. The steps are: clear
	 * its old MAM row and signatures, read any existing app data for that profile, and require the
	 * profile row to exist. It then inserts the app row and one signature per certificate, updates
	 * the profile's app policies, and returns an encoded bundle describing the app.
	 */
	private Cursor handleRegisterWithProfile(ProfileDatabase db, int pid, Uri uri, int profileId, String pkgId) {
		// Null when the pid has no package or no profile can be chosen. It is a cursor with zero
		// rows when the profile row is missing.
		MatrixCursor newCursor = null;
		Bundle b = new Bundle();

		String pkg[] = ManagedAppHelperService.getApplicationPackagesFromPid(getContext(), pid);
		if (pkg != null && pkg.length > 0) {
			String pkgName = pkg[0];

			if (profileId == -1)
			{
				Cursor profiles = handleEnumProfiles(db, pid, uri, pkgName);
				if (profiles != null)
				{
					if (profiles.moveToFirst())
					{
						profileId = profiles.getInt(profiles.getColumnIndex("_id"));
					}
					profiles.close();
				}
			}

			if (profileId != -1)
			{
				// use try/finally to ensure transaction is ended.
				try {
					// update package signatures to enforce mdx cert when computing what applications are registered with what profile
					db.beginTransaction();
					db.removeMAMApp(pkgName);
					db.removePackageSignatures(pkgName);
					db.setTransactionSuccessful();
					db.endTransaction();

					Cursor c = db.getApplicationByMAMPackageName(pkgName, profileId);

					// Defaults used when no app row exists for this package and profile: empty
					// strings, no icon, state NotFound and subscription NOT_AVAILABLE.
					String rsrcId = "";
					String appName = "";
					String appPackage = pkgName;
					byte icon[] = null;
					String appDownloadUrl = "";
					String policies = "";
					MAMAppInfo.AppState appState = MAMAppInfo.AppState.NotFound;
					MAMAppInfo.DeviceState deviceState = MAMAppInfo.DeviceState.OK;
					MAMAppInfo.SubscriptionState mamSubscriptionState = MAMAppInfo.SubscriptionState.NOT_AVAILABLE;

					if (c.moveToFirst()) { // positions at first row

						// we may have the ID locally if this is an update of a pre-existing app
						// otherwise we'll use the numeric package ID provided from above if it was provided
						if (pkgId.isEmpty())
						{
							// The caller's pkgId is kept unless it is the empty string, in which
							// case the stored mampkgId is used.
							pkgId = c.getString(c.getColumnIndex("mampkgId"));
						}

						rsrcId = c.getString(c.getColumnIndex("dsResourceId"));
						appName = c.getString(c.getColumnIndex("fName"));
						icon = c.getBlob(c.getColumnIndex("icon"));
						appDownloadUrl = c.getString(c.getColumnIndex("appDownloadUrl"));
						policies = c.getString(c.getColumnIndex("mampolicies"));
						appState = MAMAppInfo.AppState.Enable;
						// A non-zero favorite flag means SUBSCRIBED; zero means AVAILABLE.
						if (c.getInt(c.getColumnIndex("favorite")) != 0)
						{
							mamSubscriptionState = MAMAppInfo.SubscriptionState.SUBSCRIBED;
						}
						else
						{
							mamSubscriptionState = MAMAppInfo.SubscriptionState.AVAILABLE;
						}

					}

					c.close();

					// Prepare the result cursor
					newCursor = new MatrixCursor(new String[] {"AppInfoBundle"});

					// check if this profile exists in the DB at all, if not, we can't register
					// until there's a profile with a matching ID
					Cursor profile = db.getProfile(profileId);
					// Registration proceeds only when the profile row exists; otherwise the empty
					// cursor made above is returned.
					if (profile.moveToFirst())
					{

						Integer certs[] = ManagedAppHelperService.getCertsFromPM(getContext().getPackageManager(), pkgName);

						db.beginTransaction();
						db.insertAppMAMTable(pkgName, profileId, pkgId, rsrcId, appName, icon, appDownloadUrl);

						// Stores each certificate hash of the package as its own signature row.
						for (Integer cert: certs)
						{
							db.insertPackageSignature(pkgName, cert, "not used");
						}
						db.setTransactionSuccessful();
						db.endTransaction();

						// read policies from db and update them
						db.updateMAMAppPolicies(profileId);



						// generate fake app info and return it
						long lastStateCheckTime = 0;
						// The returned bundle carries fixed values: zero check and update times,
						// reason 0, no VPN. Only PolicyTime reflects the current time.
						long updateTime = 0;
						int reason = 0;
						boolean vpnRequired = false;

						// get timeinmillis
						long timeinmillis = Calendar.getInstance().getTimeInMillis();


						// "Policies" is the same key that handleLaunch and handleRefresh read back
						// from getApplicationInfo's bundle.
						b.putString("AppName", appName);
						b.putString("PackageID", pkgId);
						b.putString("AppPackage", appPackage);
						b.putString("Policies", policies);
						b.putLong("PolicyTime", timeinmillis);
						b.putSerializable("DeviceState", deviceState);
						b.putSerializable("AppState", appState);
						b.putSerializable("SubscriptionState", mamSubscriptionState);
						b.putLong("LastStateCheckTime", lastStateCheckTime);
						b.putLong("UpdateTime", updateTime);
						b.putInt("Reason", reason);
						b.putBoolean("VpnRequired", vpnRequired);

						// auth
						ManagedAppHelperService.getAuthState(getContext(), profileId, db, b);
						// Added after getAuthState, so a "NetworkLocation" key written there would
						// be replaced by this value.
						String networkLocation = ManagedAppHelperService.getNetworkLocation(getContext(), profileId, db);
						b.putString("NetworkLocation", networkLocation);

						// add profile info to bundle
						int index = profile.getInt(profile.getColumnIndex("_id"));
						// Uses the same OPT_IN keys as handleRefresh, so a client can read the
						// chosen profile the same way after either call.
						if (index != -1)
						{
							String profileName = profile.getString(profile.getColumnIndex("profileName"));
							String hostName = profile.getString(profile.getColumnIndex("hostName"));
							// manufacture profile info to send back in order to opt in to this kind of app
							final String KeyOptInProfileId = "OPT_IN_PROFILE_ID";
							final String KeyOptInProfileName = "OPT_IN_PROFILE_NAME";
							final String KeyOptInProfileAddress = "OPT_IN_PROFILE_ADDRESS";

							b.putInt(KeyOptInProfileId, index);
							b.putString(KeyOptInProfileName, profileName);
							b.putString(KeyOptInProfileAddress, hostName);
						}

						Parcel p = Parcel.obtain();
						p.writeBundle(b);

						// convert the bundle to a String and save it into cursor
						String data = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);
						newCursor.addRow(new Object[] { data });

						// As per the best practices
						p.recycle();
					}
					profile.close();
				} finally {
					// After a normal run both transactions have already ended; this check keeps
					// endTransaction from being called a second time.
					if(db.inTransaction()) {
						db.endTransaction();
					}
				}
			}
		}

		return newCursor;
	}

	/**
	 * Removes the MAM app row for the caller's authorized package and returns an empty cursor with
	 * the profile columns, or null when no authorized package is found.
	 */
	private Cursor handleUnregister(ProfileDatabase db, int pid, Uri uri) {
		MatrixCursor newCursor = null;
		try {

			// Get the package name from pid
			String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
			if(pkg != null) {
				newCursor = new MatrixCursor(new String[] { "_id", "profileName", "hostName"});
				db.removeMAMApp(pkg);
			}

		} catch(NumberFormatException e) {
			// Only a NumberFormatException is caught; any other exception propagates to query.
			Log.e(TAG, "Invalid URI = " + uri);
		}
		return newCursor;
	}

	/**
	 * Forwards projection and selection to the clipboard helper only for a caller whose pid maps
	 * to an authorized package; any other caller gets null.
	 */
	private Cursor handleClipboardQuery(ProfileDatabase db, int pid, Uri uri, String[] projection,
			String selection) {

		Cursor resultcursor = null;
		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		if(pkg != null) {
			resultcursor = mCtxclipboardhelper.handleQuery(projection,selection);
		} else {
			Log.e(TAG, "Got invalid package name while clipboard operation");
		}
		return resultcursor;
	}

	/**
	 * Gives nothing back, so an unauthorized caller's insert is dropped with only a log entry.
	 */
	public void handleClipboardInsert(ProfileDatabase db, int pid, ContentValues values) {

		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		if(pkg != null) {
			mCtxclipboardhelper.handleInsert(values);
		} else {
			Log.e(TAG, "Got invalid package name while clipboard operation");
		}
	}

	/**
	 * The selection argument carries the caller's security group name. The row holds an encoded
	 * Bundle whose "MamAppPackages" list names every MAM app in the caller's profile whose policy
	 * SecurityGroup equals it, ignoring case. The list is empty when the caller is unknown or
	 * nothing matches.
	 */
	private Cursor handleOpenInQuery(ProfileDatabase db, int pid, Uri uri, String[] projection,
			String callersecuritygroup) {
		Bundle appinfobundle = new Bundle();
		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		ArrayList<String> mamappnameslist = new ArrayList<String>();
		if(pkg != null) {
			int nProfileId = ManagedAppHelperService.getApplicationInfo(getContext(), pkg, db, appinfobundle);
			if(nProfileId != -1) {
				Cursor mamappscursor = db.getMAMPackageCursor(nProfileId);
				if(mamappscursor.moveToFirst()) {
					do {
						String policyxml = mamappscursor.getString(mamappscursor.getColumnIndex("policies"));
						PolicyParser policyparser = new PolicyParser(policyxml);
						String appsecuritygroup = policyparser.getString("SecurityGroup");
						// Apps with no SecurityGroup never match, and the caller's own package is
						// listed if it is in the group.
						if(appsecuritygroup != null && appsecuritygroup.equalsIgnoreCase(callersecuritygroup)) {
							String apppackagename = mamappscursor.getString(mamappscursor.getColumnIndex("appPackageName"));
							mamappnameslist.add(apppackagename);
						}
					} while(mamappscursor.moveToNext());
				}
				mamappscursor.close();
			}

		}

		// Marshal the array list into the Cursor.
		Bundle packagenames = new Bundle();
		packagenames.putStringArrayList("MamAppPackages", mamappnameslist);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(packagenames);
		String stringpackagenames = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
		// The columns come from the caller's projection, and addRow supplies one value, so the
		// projection must name exactly one column or MatrixCursor throws.
		MatrixCursor appnamescursor = new MatrixCursor(projection);
		appnamescursor.addRow(new Object[] { stringpackagenames });
		parcel.recycle();
		return appnamescursor;
	}

	/**
	 * Answers whether the client uid named in the selection belongs to a registered app in the
	 * provider's security group. The single row holds a Boolean, false unless every check passes,
	 * and the caller's projection must name exactly one column.
	 */
	private Cursor handleContentProviderQuery(ProfileDatabase db, int pid, Uri uri,
			String[] projection, String selection) {

		Bundle appinfobundle = new Bundle();
		MatrixCursor providercheckcursor = new MatrixCursor(projection);
		boolean isallowed = false;

		// Selection will have following fields
		// 1) Security group of provider
		// 2) Client UID
		String providersecuritygroup = null;
		int providerclientuid = INVALID_UID;

		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		if(pkg != null) {
			int nProfileId = ManagedAppHelperService.getApplicationInfo(getContext(), pkg, db, appinfobundle);
			if(nProfileId != -1) {

				// First fetch the provider security group name and client uid from selection
				if (selection != null && selection.contains(CONTENT_PROVIDER_SELECTION_SEPERATOR)) {

					// Now do the stuff to extract the provider security group and provider client uid
					String selectionargs[] = selection.split(CONTENT_PROVIDER_SELECTION_SEPERATOR);
					// For example, "finance:10123" gives group "finance" and uid 10123;
					// "finance:abc" leaves the uid at INVALID_UID after logging.
					providersecuritygroup = selectionargs[0];
					String providerclientuidstringtemp = selectionargs[1];
					try
					{
						providerclientuid = Integer.parseInt(providerclientuidstringtemp);
					}
					catch (NumberFormatException e) {
						Log.d(TAG,"Caller provider's client Uid cannot be translated is number");
						e.printStackTrace();
					}
				}

				// Check that the client uid belongs to a package
				// in the same security group as the provider
				if (providersecuritygroup != null || providerclientuid != INVALID_UID) {

					// Lets try to retreive package name from client uids
					PackageManager packagemanager =  getContext().getPackageManager();
					String clientpackages[] = packagemanager.getPackagesForUid(providerclientuid);
					if (clientpackages != null && clientpackages.length > 0) {
						String clientpackage = clientpackages[0];
						Bundle clientappinfobundle = new Bundle();
						int clientappprofileId = ManagedAppHelperService.getApplicationInfo(getContext(), clientpackage, db, clientappinfobundle);
						if (-1 != clientappprofileId ) {

							String policyxml = clientappinfobundle.getString("Policies");
							PolicyParser policyparser = new PolicyParser(policyxml);
							String appsecuritygroup = policyparser.getString("SecurityGroup");
							if(appsecuritygroup != null && appsecuritygroup.equalsIgnoreCase(providersecuritygroup)) {
								isallowed = true;
							}

						}
					}
				}
			}
		}

		providercheckcursor.addRow(new Object[] {isallowed});
		return providercheckcursor;
	}

	/**
	 * Refreshes device and app state when the profile has a device-management id, then returns the
	 * encoded app-info bundle. Unlike handleLaunch it adds no auth state or encryption keys, and
	 * it returns zero rows when the package or profile is not found.
	 */
	private Cursor handleDeviceCheck(ProfileDatabase db, int pid) {

		MatrixCursor cursor = new MatrixCursor(new String[] {"AppInfoBundle"});

		String pkgName=ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);


		if (pkgName != null)
		{
			Log.d(TAG, "Got DeviceCheck request from " + pkgName);
			int nProfileId = ManagedAppHelperService.getProfileId(getContext().getPackageManager(), db, pkgName);
			if (nProfileId != -1)
			{
				int mdmId = db.getDeviceManagementId(nProfileId);
				if (mdmId != -1)
				{
					// fetch the device and app state for this profile
					SilentAuthHandler.getDeviceAndAppState(getContext(), pkgName, nProfileId, mdmId);
				}

				Bundle b = new Bundle();

				// now on to checking app info as previous.
				ManagedAppHelperService.getApplicationInfo(getContext(), pkgName, db, b);

				// convert the bundle to a String and save it into cursor
				Parcel p = Parcel.obtain();
				p.writeBundle(b);

				String data = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);
				cursor.addRow(new Object[] { data });

				// As per the best practices
				p.recycle();
				}

			}

		return cursor;
	}

	/**
	 * Returns one row holding the ticket string from SilentAuthHandler for a registered caller,
	 * and zero rows otherwise.
	 */
	private Cursor handleGetSTATicket(ProfileDatabase db, int pid) {
		MatrixCursor c = new MatrixCursor(new String[] {COLUMN_STA_TICKET});

		// Get the package name from pid
		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		if(pkg != null) {

			// check if this app is registered.
			int nProfileId = ManagedAppHelperService.getProfileId(getContext().getPackageManager(), db, pkg);
			if(nProfileId != -1) {
				// Got valid profile, so get the STA ticket
				final String STATicket = SilentAuthHandler.getSTATicket(getContext(), pkg, nProfileId);
				c.addRow(new Object[] { STATicket });
			}
		}

		return c;
	}

	/**
	 * The token goes into the row as a byte array, so clients read it with getBlob; an
	 * unregistered caller gets zero rows.
	 */
	private Cursor handleGetDataSAMLToken(ProfileDatabase db, int pid)	{

		// Prepare the result cursor
		MatrixCursor c = new MatrixCursor(new String[] {COLUMN_DATA_SAML_TOKEN});

		// Get the package name from pid
		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		if (pkg != null)
		{
			// check if this app is registered.
			int nProfileId = ManagedAppHelperService.getProfileId(getContext().getPackageManager(), db, pkg);
			if(nProfileId != -1) {
				byte[] DataSAMLToken = SilentAuthHandler.getDataSAMLToken(getContext(), pkg, nProfileId);
				c.addRow(new Object[] { DataSAMLToken});
			}
		}
		return c;
	}

	/**
	 * Reads userName from the caller's profile row; any failed step is logged and leaves the
	 * cursor with zero rows.
	 */
	private Cursor handleGetUserName(ProfileDatabase db, int pid) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"userName"});
		Bundle b = new Bundle();

		// Get the package name from pid
		String pkg = ManagedAppHelperService.getAuthorizedApplicationPackageFromPid(getContext(), db, pid);
		if(pkg != null) {

			// check if this app is registered.
			int nProfileId = ManagedAppHelperService.getApplicationInfo(getContext(), pkg, db, b);
			if(nProfileId == -1) {
				Log.e(TAG, "Got invalid profile id getting username");
			} else {
				// Get ProfileCursor
				Cursor pcursor = db.getProfileWithColumns(nProfileId, new String[] {"userName"});

				if(pcursor != null) {
					if(pcursor.moveToFirst() == true) {

						String username =
								pcursor.getString(pcursor.getColumnIndex("userName"));

						// Add row in the output cursor that can be parsed by client
						cursor.addRow(new Object[] { username });
					}
					pcursor.close();
				} else {
					Log.e(TAG, "Failed to find profile cursor for profile " + nProfileId);
				}
			}
		} else {
			Log.e(TAG, "Got invalid package name getting username");
		}

		return cursor;
	}
}
