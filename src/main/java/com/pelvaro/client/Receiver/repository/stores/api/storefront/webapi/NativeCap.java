/*
 * Builds the capabilities JSON that describes this client to a web page. Gson serializes the
 * instance fields under their @SerializedName keys, including the platform details, preferred
 * languages, API version and functions. toJson then splices in two ready-made JSON fragments, one
 * for feature flags and one for menu options. The constructor fills in the platform and locale
 * data. The setters must run before toJson so that their values appear in the output.
 * setFeatureFlags and setMenuOptions store bare "key":value text without enclosing braces, which
 * lets toJson drop Gson's closing brace, append the fragments, and close the object again.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import app.locale.LocaleInfo;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.ScreenSize;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NativeCap
{

	private static final String TAG = "NativeCap";
	private static final String API_VERSION = "1.1";
	private static final String NATIVE_WEB_RESPONSE_FUNC = "ctxs_getCapabilities_complete";
    private static final String MENU_LOGOFF = "logOff";
    private static final String MENU_REFRESH = "refresh";
    private static final String MENU_ABOUT = "about";
    private static final String MENU_PREFERENCES = "preferences";


	/**
	 * Holds "menuPreferences":{...} without outer braces, as written by setMenuOptions. It is null
	 * until that method succeeds.
	 */
	private String mMenuOptions = null;

	/**
	 * Holds a "featureFlags":{...} fragment, or null if setFeatureFlags has not yet produced one.
	 */
	private String mEnabledFeatureFlags = null;

	/**
	 * It is final and initialised to false, so every instance reports offline as disabled.
	 */
	@SerializedName("enableOffline") @Expose
	private final boolean mEnabledOffline = false;
	
	@SerializedName("preferredLanguages") @Expose
	private List<String> mPrefLocale;

	/**
	 * No method here changes it, so it is serialized as true.
	 */
	@SerializedName("supportsInteractiveAuthOnly") @Expose
	private boolean supportsInteractiveAuthOnly = true;
	
	@SerializedName("apiversion") @Expose 
	private final String mApiVersion = NativeCap.API_VERSION;

	@SerializedName("functions") @Expose
	private List<String> mFunctions;
	
	/**
	 * Built once in the constructor from device and application state.
	 */
	@SerializedName("platform") @Expose
	private final PlatformInfo mPlatform;

	/**
	 * False until setShowStoreFrontToWorkspaceMigrationGuideInfo is called.
	 */
	@SerializedName("showStoreFrontToWorkspaceMigrationGuideInfo") @Expose
	private boolean showStoreFrontToWorkspaceMigrationGuideInfo;


	/**
	 * Reads device and application information from CitrixApplication at construction time.
	 */
	public NativeCap ()
	{	
		mPlatform = buildPlatform();
		mPrefLocale = buildPreferredLocales ();
	}
	
	/**
	 * Returns a one-element list that holds the current locale descriptor.
	 */
	private List buildPreferredLocales () {
		final List locals = new ArrayList ();
		locals.add (LocaleInfo.getLocaleDescriptor ());
		return locals;
	}
	
	private PlatformInfo buildPlatform () {
		String deviceId, appId, appVersion, culture, deviceType, screenSize, osVersion, appReleaseType;
		String buildVersion ;
		final CitrixApplication application	= CitrixApplication.getInstance ();
		deviceId = DeviceInfo.getDeviceId ();
		appId = application.getPackageName ();
		appVersion = AndroidUtil.getAppVersionName ();
		// Tablet or phone depends on isTabletLayout1024 for the application context.
		deviceType = AndroidUtil.isTabletLayout1024(application.getContext ()) ? "Android_Tablet" : "Android_Phone";
		// If isEnabledByDefault is false, the type is "DEBUG". Otherwise an MDM mode of 0 gives
		// "RELEASE" and any other mode gives "ENTERPRISE".
		appReleaseType = AndroidUtil.isEnabledByDefault () ? 
				(AndroidUtil.getMdmMode () == 0 ? "RELEASE" : "ENTERPRISE") 
				: "DEBUG";		
		ScreenSize deviceSize = AndroidUtil.getScreenSizeDp ();
		// For example, a width of 360 and a height of 640 produce "{360,640}".
		screenSize = String.format ("{%s,%s}", deviceSize.getWidth(), deviceSize.getHeight());
		osVersion = AndroidUtil.getSdkVersion ();
		buildVersion = AndroidUtil.getBuildNumber ();
		
		// culture and appKey are always sent as empty strings.
		culture = "";
		String appKey = "";
		
		return new PlatformInfo (
				deviceId, 
				appId, 
				appVersion,
				culture, 
				appKey, 
				deviceType, 
				screenSize, 
				osVersion, 
				appReleaseType, 
				buildVersion);
	}

	/**
	 * Gson output always ends in "}", which is removed here. For example, {"apiversion":"1.1"}
	 * becomes {"apiversion":"1.1" and then gets ,"featureFlags":{"a":true} (when set),
	 * ,"menuPreferences":{...}, and a closing "}". The feature-flag fragment is added only when it
	 * is non-null, but the menu fragment is always appended.
	 */
	public String toJson ()
	{
		String json = new Gson ().toJson (this);
		String output = json.substring(0, json.length() - 1);

		if ( mEnabledFeatureFlags != null )	    {
			output += "," + mEnabledFeatureFlags; 
		}
		
		output += "," + mMenuOptions;
		output += "}";
		
		return output;
	}

	/**
	 * A null list or a non-empty list writes a new fragment, and a null list gives
	 * "featureFlags":{}. An empty list leaves the previous fragment unchanged. Each name maps to
	 * true, so a repeated name becomes one key.
	 */
	public void setFeatureFlags( List<String> flags_list)
	{
        JSONObject jsonFeatureFlags = new JSONObject();
        if ( flags_list == null || flags_list.size() != 0)
        {
            try {
                int index = 0;
                while (flags_list != null && index < flags_list.size()) {
                    jsonFeatureFlags.put(flags_list.get(index), true);
                    index++;
                }
            } catch (JSONException e) {
                // On a JSONException the method returns before assigning, so the earlier fragment
                // stays in place.
                AppLogger.info(TAG, AppLogger.stackTraceOf(e));
                return;
            }

            // For example, ["a"] produces "featureFlags":{"a":true}.
            mEnabledFeatureFlags = String.format("\"featureFlags\":%s",jsonFeatureFlags.toString());
        }
	}

	public void setFunctions (List<String> functions) 
	{
		mFunctions = functions; 
	}

	/**
	 * An empty list returns without changing anything, and a null list produces
	 * "menuPreferences":{}. Each option becomes a key set to true inside "menuPreferences".
	 */
	public void setMenuOptions(List<String> options_list)
    {
        JSONObject jsonFeatureFlags = new JSONObject();
        if ( options_list != null && options_list.size() == 0) {
            return;
        }

        try
        {
            int index = 0;
            while (options_list != null && index < options_list.size()) {
                jsonFeatureFlags.put(options_list.get(index), true);
                index++;
            }
        }
        catch (JSONException e) {
            AppLogger.info(TAG, AppLogger.stackTraceOf(e));
            return;
        }

        JSONObject menuOptions = new JSONObject();

        try
        {
            menuOptions.put("menuPreferences", jsonFeatureFlags);
        }
        catch (JSONException e) {
            AppLogger.info(TAG, AppLogger.stackTraceOf(e));
            return;
        }

        // The two substrings remove the outer braces. For example,
        // {"menuPreferences":{"refresh":true}} becomes "menuPreferences":{"refresh":true}, ready
        // for toJson to append.
        mMenuOptions = menuOptions.toString();
        mMenuOptions = mMenuOptions.substring(1);
        mMenuOptions = mMenuOptions.substring(0, mMenuOptions.length() - 1);
    }

	/**
	 * The Boolean is unboxed on assignment, so the argument must not be null.
	 */
	public void setShowStoreFrontToWorkspaceMigrationGuideInfo(Boolean show) {
		showStoreFrontToWorkspaceMigrationGuideInfo = show;
	}

	/**
	 * Immutable device and application details, serialized under "platform".
	 */
	public static class PlatformInfo 
	{
		@SerializedName("id") @Expose 
		private final String id;
		
		@SerializedName("appname") @Expose 
		private final String appName;
		
		@SerializedName("appversion") @Expose 
		private final String appVersion;
		
		@SerializedName("appkey") @Expose 
		private final String appKey;
		
		@SerializedName("devicetype") @Expose 
		private final String deviceType;
		
		@SerializedName("screensize") @Expose 
		private final String screenSize;
		
		@SerializedName("osversion") @Expose 
		private final String osVersion;
		
		@SerializedName("appculture") @Expose 
		private final String appCulture;

		@Expose @SerializedName("appreleasetype")
		private final String appReleaseType;

		@Expose @SerializedName("deviceId")
		private final String deviceId;

		@Expose @SerializedName("buildVersion")
		private final String buildVersion;
		
		/**
		 * The parameters are taken in order, and id is also copied into deviceId.
		 */
		public PlatformInfo (String id, String appName, String appVersion, String appCulture,
			String appKey, String deviceType, String screenSize, String osVersion, String appReleaseType, String buildVersion) 
		{
			super ();
			this.id = id;
			this.appName = appName;
			this.appVersion = appVersion;
			this.appCulture = appCulture;
			this.appKey = appKey;
			this.deviceType = deviceType;
			this.screenSize = screenSize;
			this.osVersion = osVersion;
			this.appReleaseType = appReleaseType;
			this.deviceId = id; // Note: device id is the same as id
			this.buildVersion = buildVersion;
		}
	}
	
}
