package com.pelvaro.client.profilemanager.profileproxy;

import android.content.Context;

import com.pelvaro.client.profilemanager.HDXProfileDatabase;

import java.io.Serializable;

/**
 * A ProfileProxy implementation that flattens a database proxy
 * into a serializable copy of its values.
 */
public final class FlattenedProfileDatabaseProxy implements ProfileProxy,
		Serializable {
	/**
	 * Fixed so serialized copies stay readable while the field set is unchanged.
	 */
	private static final long serialVersionUID = -3468819163728942565L;
	private final long        extendedKeyboardMap;
	private final boolean     isExtendedKeyboardEnabled;
	private final int         sessionResolution;
	private final boolean     isKeepScreenOn;
	private final int         screenOrientation;
	private final int         sdCardAccessLevel;
	private final int         shortcutCookie;
	private final String      address;
	private final String      profileName;
	private final String      username;
	private final String      domain;
	private final boolean     isAppListCached;
	private final boolean     isUsingRSASoftToken;
	private final int         agType;
	private final int         agAuthMode;
	private final boolean     askBeforeExiting;
	private final int         audioSetting;
	private final boolean     scrollingMode;
	private final boolean     clipboardAccessSetting;
	private final boolean     localIME;
	private final int         profileType;
	private final String      defaultGatewayAddress;
	private final boolean     isPasswordSaveAllowed;
	private final boolean     isUsingSmartCardAuth;
	private final int         deviceManagementId;
	private final boolean     adjustICAFileBeforeLaunch;
	private final boolean predictiveText;
	private final int       sslsdktlsv;

	/// Constructors
	public FlattenedProfileDatabaseProxy(final int databaseRowId, Context context) {
		// The database is obtained from the Context only here; the Context is not kept, so the
		// object can be serialized.
		HDXProfileDatabase database = HDXProfileDatabase.obtainProfileDatabase(context);
		try {
			final ProfileProxy deepProxyTemp = ProfileProxyFactory.createProfileProxy(databaseRowId, database);
			// The source proxy is refreshed first so the copy reflects current stored data rather
			// than its cache.
			deepProxyTemp.refresh(); // Update the profile proxy cache from the
			// master data before deep copy

			this.extendedKeyboardMap = deepProxyTemp.getExtendedKeyboardMap();
			this.isExtendedKeyboardEnabled = deepProxyTemp
					.isExtendedKeyboardEnabled();
			this.sessionResolution = deepProxyTemp.getSessionResolution();
			this.isKeepScreenOn = deepProxyTemp.isKeepScreenOn();
			this.screenOrientation = deepProxyTemp.getScreenOrientation();
			this.sdCardAccessLevel = deepProxyTemp.getSDCardAccessLevel();
			this.shortcutCookie = deepProxyTemp.getShortcutCookie();
			this.address = deepProxyTemp.getAddress();
			this.profileName = deepProxyTemp.getProfileName();
			this.username = deepProxyTemp.getUsername();
			this.domain = deepProxyTemp.getDomain();
			this.isAppListCached = deepProxyTemp.isAppListCached();
			this.isUsingRSASoftToken = deepProxyTemp.isUsingRSASoftToken();
			this.agType = deepProxyTemp.getAgType();
			this.agAuthMode = deepProxyTemp.getAgAuthMode();
			this.askBeforeExiting = deepProxyTemp.bAskBeforeExiting();
			this.audioSetting = deepProxyTemp.getAudioSetting();
			this.scrollingMode = deepProxyTemp.getScrollingMode();
			this.clipboardAccessSetting = deepProxyTemp
					.getClipboardAccessSetting();
			this.localIME = deepProxyTemp.getLocalIME();
			this.profileType = deepProxyTemp.getProfileType();
			this.defaultGatewayAddress = deepProxyTemp
					.getDefaultGatewayAddress();
			this.isPasswordSaveAllowed = deepProxyTemp
					.isPasswordSaveAllowed();
			this.isUsingSmartCardAuth = deepProxyTemp.isUsingSmartCardAuth();
			this.deviceManagementId = deepProxyTemp.getDeviceManagementId();
			this.adjustICAFileBeforeLaunch = deepProxyTemp
					.adjustICAFileBeforeLaunch();
			this.predictiveText = deepProxyTemp.getPredictiveText();
			this.sslsdktlsv = deepProxyTemp.getSSLSDKTlsVersion();
		}catch (InvalidProfileException e) {
			e.printStackTrace();
			throw new ExceptionInInitializerError(e);
		}
	}

	/// ProfileProxy Interface
	/*
	 * Calling refresh on the cloned proxy does nothing. Noop.
	 */
	@Override
	public void refresh() {
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public long getExtendedKeyboardMap() {
		return this.extendedKeyboardMap;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public boolean isExtendedKeyboardEnabled() {
		return this.isExtendedKeyboardEnabled;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public int getSessionResolution() {
		return this.sessionResolution;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public boolean isKeepScreenOn() {
		return this.isKeepScreenOn;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public int getScreenOrientation() {
		return this.screenOrientation;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public int getSDCardAccessLevel() {
		return this.sdCardAccessLevel;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public int getShortcutCookie() {
		return this.shortcutCookie;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public String getAddress() {
		return this.address;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public String getProfileName() {
		return this.profileName;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public String getUsername() {
		return this.username;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public String getDomain() {
		return this.domain;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public boolean isAppListCached() {
		return this.isAppListCached;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public boolean isUsingRSASoftToken() {
		return this.isUsingRSASoftToken;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public int getAgType() {
		return this.agType;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public int getAgAuthMode() {
		return this.agAuthMode;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public boolean bAskBeforeExiting() {
		return this.askBeforeExiting;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public int getAudioSetting() {
		return this.audioSetting;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public boolean getScrollingMode() {
		return this.scrollingMode;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public boolean getClipboardAccessSetting() {
		return this.clipboardAccessSetting;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public boolean getLocalIME() {
		return this.localIME;
	}

	/*
	 * Returns the cloned value
	 */
	@Override
	public int getProfileType() {
		return profileType;
	}

	/*
	 * Returns the cloned value
	 */
	public String getDefaultGatewayAddress() {
		return defaultGatewayAddress;
	}

	/*
	 * Returns the cloned value
	 */
	public boolean isPasswordSaveAllowed() {
		return isPasswordSaveAllowed;
	}

	/*
	 * Returns the cloned value
	 */
	public boolean isUsingSmartCardAuth() {
		return isUsingSmartCardAuth;
	}

	/*
	 * Returns the cloned value
	 */
	public int getDeviceManagementId() {
		return deviceManagementId;
	}

	/*
	 * Returns the cloned value
	 */
	public boolean adjustICAFileBeforeLaunch() {
		return adjustICAFileBeforeLaunch;
	}

	 /*
     * Returns the cloned value
     */
    public int getSSLSDKTlsVersion() {
        return sslsdktlsv;
    }


	public boolean getPredictiveText(){
		return predictiveText;
	}

	@Override
	public boolean getEDTSetting() {
		return true;
	}
}
