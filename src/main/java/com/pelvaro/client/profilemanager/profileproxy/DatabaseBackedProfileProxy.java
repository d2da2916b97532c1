/*
 * Read-only snapshot of one profile row and of its default gateway row, served through
 * ProfileProxy; device-wide settings are delegated to a SettingsProxy. The constructor first
 * confirms that the profile exists, throwing InvalidProfileException if not, and then calls
 * refresh to fill the fields. Getters return cached values, so they show database changes only
 * after refresh is called again. A few getters return fixed values instead of stored data.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import android.database.Cursor;

import com.pelvaro.client.profilemanager.HDXProfileDatabase;

public class DatabaseBackedProfileProxy implements ProfileProxy {

	private HDXProfileDatabase m_db;
	private SettingsProxy m_Settings;
	private int m_profileType;
	private String m_username;
	private boolean m_bAppListCached;
	private boolean m_bSoftToken;
	private String m_domain;
	private String m_address;
	private int m_shortcutCookie;
	private String m_profileName;
	private boolean m_bPasswordSaveAllowed;
	private int m_profileId;
	private int m_agAuthMode;
	private int m_agType;
	private String m_defaultGatewayAddress;
	private boolean m_bUsingSmartCardAuth;
	private int m_deviceManagementId;

	/**
	 * The cursor here is used only to test that the row exists. It is closed on both paths, before
	 * the throw as well.
	 */
	public DatabaseBackedProfileProxy(int profileId, HDXProfileDatabase db) throws InvalidProfileException {
		m_profileId = profileId;
		m_db = db;
		m_Settings = new SettingsProxy();

		Cursor c = db.getProfile(profileId);

		if (c.getCount() == 0) {
			c.close();
			throw new InvalidProfileException("No account with ID = " + profileId + " found");
		}
		c.close();

		refresh();
	}

	@Override
	public void refresh() {
		// If the row has gone since construction, moveToFirst fails and every profile field keeps
		// its previous value, but the settings are still refreshed.
		Cursor profileCursor = m_db.getProfile(m_profileId);
		if (profileCursor.moveToFirst()) {
			populateDataFromDB(profileCursor);
			int defaultGatewayId = profileCursor.getInt(profileCursor.getColumnIndex("DefaultGatewayId"));
				
			// The int is widened to long for the comparison. An id of -1 skips the gateway query,
			// so the gateway fields keep their earlier values: 0 and null if never loaded.
			if (-1L != defaultGatewayId)
			{
				Cursor gatewayCursor = m_db.getGatewayCursor(defaultGatewayId);
				
				// The gateway fields change only when the gateway row exists.
				if (gatewayCursor.moveToFirst())
				{
					m_agType = readAgType(gatewayCursor);
					m_agAuthMode = readAgAuthMode(gatewayCursor);
					m_defaultGatewayAddress = readDefaultGatewayAddress(gatewayCursor);
				}
				gatewayCursor.close();				
			}				

		}
		profileCursor.close();
		m_Settings.refresh();
	}

	private void populateDataFromDB(Cursor profileCursor) {
		m_profileType = readProfileType(profileCursor);
		m_username = readUsername(profileCursor);
		m_bSoftToken = readUsingRSASoftToken(profileCursor);
		m_bAppListCached = readAppListCached(profileCursor);
		m_domain = readDomain(profileCursor);
		m_address = readAddress(profileCursor);
		m_shortcutCookie = readShortcutCookie(profileCursor);
		m_profileName = readProfileName(profileCursor);
		m_bPasswordSaveAllowed = readPasswordSaveAllowed(profileCursor);
		m_bUsingSmartCardAuth = readUsingSmartCardAuth(profileCursor);
		// Comes from a separate database call rather than from a column of this cursor.
		m_deviceManagementId = readDeviceManagementId(m_profileId);
	}

	private int readDeviceManagementId(int profileId) {
		return m_db.getDeviceManagementId(m_profileId);
	}

	/**
	 * Any nonzero value counts as true; for example, 2 gives true. The other int-backed flags
	 * below are read the same way.
	 */
	private boolean readUsingSmartCardAuth(Cursor profileCursor) {
		int setting;
		boolean ret = false;
		setting = profileCursor.getInt(profileCursor.getColumnIndex("usingSmartCardAuth"));
		if (0 == setting)
			ret = false;
		else
			ret = true;

		return ret;
	}

	private boolean readPasswordSaveAllowed(Cursor profileCursor) {
		int setting;
		boolean ret = false;
		setting = profileCursor.getInt(profileCursor.getColumnIndex("passwordAllowSave"));
		if (0 == setting)
			ret = false;
		else
			ret = true;

		return ret;
	}

	@Override
	public boolean isKeepScreenOn() {
		return m_Settings.isKeepScreenOn();
	}

	@Override
	public int getSessionResolution() {
		return m_Settings.getSessionResolution();
	}

	@Override
	public boolean isExtendedKeyboardEnabled() {
		return m_Settings.isExtendedKeyboardEnabled();
	}

	@Override
	public long getExtendedKeyboardMap() {
		return m_Settings.getExtendedKeyboardMap();
	}

	@Override
	public int getSDCardAccessLevel() {
		return m_Settings.getSDCardAccessLevel();
	}

	@Override
	public int getShortcutCookie() {
		return m_shortcutCookie;
	}

	private int readShortcutCookie(Cursor profileCursor) {
		return profileCursor.getInt(profileCursor.getColumnIndex("shortcutCookie"));
	}

	@Override
	public int getScreenOrientation() {
		return m_Settings.getScreenOrientation();
	}

	@Override
	public String getAddress() {
		return m_address;
	}

	private String readAddress(Cursor profileCursor) {
		return profileCursor.getString(profileCursor.getColumnIndex("hostName"));
	}

	@Override
	public int getAgAuthMode() {
		return m_agAuthMode;
	}

	private int readAgAuthMode(Cursor gatewayCursor) {

		// The -1 result is returned only for a null cursor; refresh always passes a cursor that
		// has already moved to its first row.
		int agAuth = -1;
		
		if (null != gatewayCursor) {
			agAuth = gatewayCursor.getInt(gatewayCursor.getColumnIndex("GatewayAuth"));
		}
		return agAuth;
	}

	@Override
	public int getAgType() {
		return m_agType;
	}

	private int readAgType(Cursor gatewayCursor) {
		
		int agType = -1;
		
		if (null != gatewayCursor) {
			agType = gatewayCursor.getInt(gatewayCursor.getColumnIndex("GatewayEdition"));
		}
		return agType;
	}

	@Override
	public String getDomain() {
		return m_domain;
	}

	private String readDomain(Cursor profileCursor) {
		return profileCursor.getString(profileCursor.getColumnIndex("domain"));
	}

	@Override
	public String getProfileName() {
		return m_profileName;
	}

	private String readProfileName(Cursor profileCursor) {
		return profileCursor.getString(profileCursor.getColumnIndex("profileName"));
	}

	@Override
	public boolean isAppListCached() {
		return m_bAppListCached;
	}

	private boolean readAppListCached(Cursor profileCursor) {
		int safe;
		boolean ret = false;
		safe = profileCursor.getInt(profileCursor.getColumnIndex("safeReadApplist"));
		if (0 == safe)
			ret = false;
		else
			ret = true;

		return ret;
	}

	@Override
	public String getUsername() {
		return m_username;
	}

	private String readUsername(Cursor profileCursor) {
		return profileCursor.getString(profileCursor.getColumnIndex("userName"));
	}

	@Override
	public boolean isUsingRSASoftToken() {
		return m_bSoftToken;
	}

	private boolean readUsingRSASoftToken(Cursor profileCursor) {
		int usingRSASoftToken;
		boolean ret = false;
		usingRSASoftToken = profileCursor.getInt(profileCursor.getColumnIndex("useRSAToken"));
		if (0 == usingRSASoftToken)
			ret = false;
		else
			ret = true;

		return ret;
	}

	@Override
	public boolean bAskBeforeExiting() {
		return m_Settings.askBeforeExiting();
	}

	@Override
	public int getAudioSetting() {
		return m_Settings.getAudioSetting();
	}

	@Override
	public boolean getScrollingMode() {
		// TODO: no field for this.
		return false;
	}

	@Override
	public boolean getClipboardAccessSetting() {
		return m_Settings.getClipboardAccessSetting();
	}

	@Override
	public boolean getLocalIME() {
		return m_Settings.getLocalIME();
	}

	@Override
	public boolean getPredictiveText() {
		return m_Settings.getPredictiveText();
	}

	@Override
	public int getProfileType() {
		return m_profileType;
	}

	private int readProfileType(Cursor profileCursor) {
		return profileCursor.getInt(profileCursor.getColumnIndex("ProfileType"));
	}

	@Override
	public String getDefaultGatewayAddress() {
		return m_defaultGatewayAddress;
	}

	/**
	 * Returns null only for a null cursor; otherwise it returns the GatewayAddress column.
	 */
	private String readDefaultGatewayAddress(Cursor gatewayCursor) {
		
		String address = null;
		
		if (null != gatewayCursor)
		{
			address = gatewayCursor.getString(gatewayCursor.getColumnIndex("GatewayAddress"));
		}
		return address;
	}

	@Override
	public boolean isPasswordSaveAllowed() {
		return m_bPasswordSaveAllowed;
	}

	@Override
	public boolean isUsingSmartCardAuth() {
		return m_bUsingSmartCardAuth;
	}

	@Override
	public int getDeviceManagementId() {
		return m_deviceManagementId;
	}

	@Override
	public boolean adjustICAFileBeforeLaunch() {
		// Constant true whatever the profile's data.
		return true;
	}

	@Override
	public int getSSLSDKTlsVersion() {
		// Delegates to SettingsProxy's differently spelled getter.
		return m_Settings.getSSLSDLTlsvSetting();
	}

    @Override
    public boolean getEDTSetting() {
        // Constant true; nothing is read from the database for it.
        return true;
    }
}
