/*
 * Takes a snapshot of any ProfileProxy by calling each of its getters once in the constructor and
 * storing the results in final fields. Every later call returns the captured value, so changes to
 * the source profile after construction are not seen. Every field is a primitive or a String,
 * which lets the snapshot be serialized. refresh does nothing, and getEDTSetting is not copied
 * from the source but always returns true.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import java.io.Serializable;

public class FlattenedProfileProxy implements ProfileProxy, Serializable{
	/**
	 * Fixed so that serialized snapshots still deserialize after compatible edits to the class;
	 * changing it makes earlier serialized instances fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -373224148695522176L;
	private final long extendedKeyboardMap;
	private final boolean isExtendedKeyboardEnabled;
	private final int sessionResolution;
	private final boolean isKeepScreenOn;
	private final int screenOrientation;
	private final int sdCardAccessLevel;
	private final int shortcutCookie;
	private final String address;
	private final String profileName;
	private final String username;
	private final String domain;
	private final boolean isAppListCached;
	private final boolean isUsingRSASoftToken;
	private final int agType;
	private final int agAuthMode;
	private final boolean askBeforeExiting;
	private final int audioSetting;
	private final boolean scrollingMode;
	private final boolean clipboardAccessSetting;
	private final boolean localIME;
	private final int profileType;
	private final String defaultGatewayAddress;
	private final boolean isPasswordSaveAllowed;
	private final boolean isUsingSmartCardAuth;
	private final int deviceManagementId;
	private final boolean adjustICAFileBeforeLaunch;
	private final boolean predictiveText;
	private final int sslsdktlsv;
	
	/**
	 * Reads every value from proxy exactly once, so a null proxy throws NullPointerException, and
	 * any exception from a source getter propagates and no snapshot is built. String values are
	 * stored by reference, which is enough because Strings are immutable.
	 */
	public FlattenedProfileProxy(ProfileProxy proxy){
		this.extendedKeyboardMap = proxy.getExtendedKeyboardMap();
		this.isExtendedKeyboardEnabled = proxy.isExtendedKeyboardEnabled();
		this.sessionResolution = proxy.getSessionResolution();
		this.isKeepScreenOn = proxy.isKeepScreenOn();
		this.screenOrientation = proxy.getScreenOrientation();
		this.sdCardAccessLevel = proxy.getSDCardAccessLevel();
		this.shortcutCookie = proxy.getShortcutCookie();
		this.address = proxy.getAddress();
		this.profileName = proxy.getProfileName();
		this.username = proxy.getUsername();
		this.domain = proxy.getDomain();
		this.isAppListCached = proxy.isAppListCached();
		this.isUsingRSASoftToken = proxy.isUsingRSASoftToken();
		this.agType = proxy.getAgType();
		this.agAuthMode = proxy.getAgAuthMode();
		// The source getter keeps the interface's name bAskBeforeExiting; the field drops the
		// prefix, and the getter below restores it.
		this.askBeforeExiting = proxy.bAskBeforeExiting();
		this.audioSetting = proxy.getAudioSetting();
		this.scrollingMode = proxy.getScrollingMode();
		this.clipboardAccessSetting = proxy.getClipboardAccessSetting();
		this.localIME = proxy.getLocalIME();
		this.profileType = proxy.getProfileType();
		this.defaultGatewayAddress = proxy.getDefaultGatewayAddress();
		this.isPasswordSaveAllowed = proxy.isPasswordSaveAllowed();
		this.isUsingSmartCardAuth = proxy.isUsingSmartCardAuth();
		this.deviceManagementId = proxy.getDeviceManagementId();
		this.adjustICAFileBeforeLaunch = proxy.adjustICAFileBeforeLaunch();
		this.predictiveText = proxy.getPredictiveText();
		// getEDTSetting is not among the values read, so the source's EDT setting is never part of
		// the snapshot.
		this.sslsdktlsv = proxy.getSSLSDKTlsVersion();
	}
	
	/**
	 * All fields are final and there is no source left to reread, so fresh values need a new
	 * FlattenedProfileProxy built from a live proxy.
	 */
	public void refresh() {
		//Refresh is not valid
		return;
	}
	
	public long getExtendedKeyboardMap() {
		return extendedKeyboardMap;
	}
	
	public boolean isExtendedKeyboardEnabled() {
		return isExtendedKeyboardEnabled;
	}
	
	public int getSessionResolution() {
		return (sessionResolution);
	}
	
	public boolean isKeepScreenOn() {
		return isKeepScreenOn;
	}
	
	public int getScreenOrientation() {
		return screenOrientation;
	}
	
	public int getSDCardAccessLevel() {
		return sdCardAccessLevel;
	}
	
	public int getShortcutCookie() {
		return shortcutCookie;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getProfileName() {
		return profileName;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public boolean isAppListCached() {
		return isAppListCached;
	}
	
	public boolean isUsingRSASoftToken() {
		return isUsingRSASoftToken;
	}
	
	public int getAgType() {
		return agType;
	}
	
	public int getAgAuthMode() {
		return agAuthMode;
	}
	
	public boolean bAskBeforeExiting() {
		return askBeforeExiting;
	}
	
	public int getAudioSetting() {
		return audioSetting;
	}
	
	public boolean getScrollingMode() {
		return scrollingMode;
	}
	
	public boolean getClipboardAccessSetting() {
		return clipboardAccessSetting;
	}
	
	public boolean getLocalIME() {
		return localIME;
	}
	
	public int getProfileType() {
		return profileType;
	}
	
	public String getDefaultGatewayAddress() {
		return defaultGatewayAddress;
	}
	
	public boolean isPasswordSaveAllowed() {
		return isPasswordSaveAllowed;
	}
	
	public boolean isUsingSmartCardAuth() {
		return isUsingSmartCardAuth;
	}
	
	public int getDeviceManagementId() {
		return deviceManagementId;
	}
	
	public boolean adjustICAFileBeforeLaunch() {
		return adjustICAFileBeforeLaunch;
	}

	public int getSSLSDKTlsVersion() {
		return sslsdktlsv;
	}

	public boolean getPredictiveText() {
		return predictiveText;
	}
	
	/**
	 * Always true, whatever the source proxy returned for this setting.
	 */
	@Override 
	public boolean getEDTSetting() {
		return true;
	}
}
