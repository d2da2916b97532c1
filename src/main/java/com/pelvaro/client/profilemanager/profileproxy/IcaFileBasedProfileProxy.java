/*
 * Profile proxy for a session started from an in-memory ICA file rather than a stored profile.
 * Display, audio, input and clipboard settings come from a SettingsProxy. Account, gateway and
 * shortcut fields return fixed null, false, 0 or -1 values. The only value taken from the ICA file
 * is whether the server allows client drive mapping; it is read once in the constructor, so later
 * changes to the file are not seen.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import com.pelvaro.client.pnagent.InMemoryICAFile;

public class IcaFileBasedProfileProxy  implements ProfileProxy {

	/**
	 * Each proxy gets its own SettingsProxy, and refresh acts only on that object.
	 */
	private SettingsProxy m_Settings = new SettingsProxy();
	private boolean m_bCDMAllowedOnServer = false;
	
	/**
	 * The ICA file must be non-null because it is used at once; no reference to it is kept.
	 */
	public IcaFileBasedProfileProxy( InMemoryICAFile icaFile)
	{
		m_bCDMAllowedOnServer = icaFile.isCDMAllowedOnServer();
	}
	
	@Override
	public void refresh()
	{
		// Only the settings are reloaded here; the drive-mapping flag stays as it was read at
		// construction.
		m_Settings.refresh();
	}
	
	@Override
	public long getExtendedKeyboardMap()
	{
		return m_Settings.getExtendedKeyboardMap();
	}
	
	@Override
	public boolean isExtendedKeyboardEnabled()
	{
		return m_Settings.isExtendedKeyboardEnabled();
	}
	
	@Override
	public int getSessionResolution()
	{
		return m_Settings.getSessionResolution();
	}

	@Override
	public boolean isKeepScreenOn()
	{
		return m_Settings.isKeepScreenOn();
	}

	@Override
	public int getScreenOrientation()
	{
		return m_Settings.getScreenOrientation();
	}

	/**
	 * For example, when the file forbids drive mapping this returns 0, whatever level the user
	 * settings hold.
	 */
	@Override
	public int getSDCardAccessLevel()
	{
		// client drive mapping must be allowed by the server
		if ( m_bCDMAllowedOnServer)
			return m_Settings.getSDCardAccessLevel();
		else
			return 0;
	}

	@Override
	public int getShortcutCookie()
	{
		return 0;
	}

	@Override
	public String getAddress()
	{
		return null;
	}

	@Override
	public String getProfileName()
	{
		return null;
	}

	@Override
	public String getUsername()
	{
		return null;
	}

	@Override
	public String getDomain()
	{
		return null;
	}

	@Override
	public boolean isAppListCached()
	{
		return false;
	}
	
	@Override
	public boolean isUsingRSASoftToken()
	{
		return false;
	}

	@Override
	public int getAgType()
	{
		return 0;
	}

	@Override
	public int getAgAuthMode()
	{
		return 0;
	}

	@Override
	public boolean bAskBeforeExiting()
	{
		return m_Settings.askBeforeExiting();
	}

	@Override
	public int getAudioSetting()
	{
		return m_Settings.getAudioSetting();
	}

	@Override
	public boolean getScrollingMode()
	{
		return false;
	}

	@Override
	public boolean getClipboardAccessSetting()
	{
		return m_Settings.getClipboardAccessSetting();
	}

	@Override
	public boolean getLocalIME()
	{
		return m_Settings.getLocalIME();
	}
	
	@Override
	public boolean getPredictiveText(){
		return m_Settings.getPredictiveText();
	}

	@Override
	public int getProfileType()
	{
		return 1;
	}

	public String getDefaultGatewayAddress()
	{
		return null;
	}

	@Override
	public boolean isPasswordSaveAllowed()
	{
		return false;
	}

	@Override
	public boolean isUsingSmartCardAuth()
	{
		return false;
	}

	@Override
	public int getDeviceManagementId()
	{
		return -1;
	}

	@Override
	public boolean adjustICAFileBeforeLaunch()
	{
		return true;
	}

	@Override
	public int getSSLSDKTlsVersion()
	{
		// Delegates to the SettingsProxy accessor named getSSLSDLTlsvSetting.
		return m_Settings.getSSLSDLTlsvSetting();
	}

	@Override
	public boolean getEDTSetting()
	{
		return true;
	}
}
