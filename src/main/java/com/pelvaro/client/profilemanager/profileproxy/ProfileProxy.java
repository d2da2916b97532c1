/*
 * Declares read accessors for the settings of one connection profile: display, input, clipboard,
 * storage access, gateway and authentication options, and identity fields such as name, address,
 * username and domain. Apart from the getters it declares only refresh, which takes and returns
 * nothing; the interface itself sets no order between refresh and the getters.
 */
package com.pelvaro.client.profilemanager.profileproxy;

public interface ProfileProxy {
  int getAudioSetting();

  long getExtendedKeyboardMap();

  boolean getScrollingMode();

  boolean getClipboardAccessSetting();

  boolean isExtendedKeyboardEnabled();

  int getSessionResolution();

  boolean isKeepScreenOn();

  int getScreenOrientation();

  boolean bAskBeforeExiting();

  int getProfileType();

  String getProfileName();

  String getAddress();

  boolean getLocalIME();

  int getShortcutCookie();

  int getSDCardAccessLevel();

  int getAgType();

  int getAgAuthMode();

  boolean isAppListCached();

  boolean isUsingRSASoftToken();

  String getUsername();

  String getDomain();

  boolean adjustICAFileBeforeLaunch();

  String getDefaultGatewayAddress();

  int getDeviceManagementId();

  boolean isPasswordSaveAllowed();

  boolean getPredictiveText();

  int getSSLSDKTlsVersion();

  public void refresh();

  boolean isUsingSmartCardAuth();

  boolean getEDTSetting();
}
