/*
 * Caches the device-wide settings row, using hard-coded defaults when that row does not exist. The
 * constructor assigns defaults and then calls refresh, which overwrites every field from the first
 * row of the settings cursor if there is one. Getters return only the cached values, so refresh
 * must be called again to see database changes. Flags are decoded in two ways: some treat any
 * nonzero value as true, while others require exactly 1.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import android.database.Cursor;

import com.pelvaro.client.Platform;
import com.pelvaro.client.profilemanager.HDXProfileDatabase;

public class DatabaseSettingsProxy {
	@SuppressWarnings("unused")
	private static final String TAG = "DatabaseSettingsProxy";
	private HDXProfileDatabase m_db;
	private int m_sessionResolution;
	private boolean m_bExtendedKeyboard;
	private long m_keyboardMap;
	/**
	 * Has no explicit default, so it stays false until a settings row is read.
	 */
	private boolean m_bKeepScreenOn;
	private int m_sdCardAccessLevel;
	private int m_screenOrientation;
	private boolean m_bAskBeforeExit;
	private int m_audioSetting;
	private boolean m_bPredictiveText;
	private boolean m_bLocalIME;
	private boolean m_bClipboard;
	private int m_sslsdktlsv;

	public DatabaseSettingsProxy(HDXProfileDatabase db) {
		m_sessionResolution = 1; // Default for resolution
		m_sdCardAccessLevel = 0;
		m_screenOrientation = 0;
		m_audioSetting = 1;
		m_bClipboard = true;
		m_bExtendedKeyboard = true;
		// Default extended keyboard map; a row's keyboardmap column replaces it.
		m_keyboardMap = 60263761301l;
		m_bPredictiveText = false;
		// Local IME defaults on only when one of the three Platform language checks returns true.
		m_bLocalIME = Platform.isJapanese() || Platform.isKorean() || Platform.isChinese(); // default
		m_bAskBeforeExit = true;
		m_sslsdktlsv = 2; // default
		// Must be assigned before refresh, which queries through it.
		m_db = db;
		refresh();
	}

	public void refresh() {
		Cursor settingsCursor = m_db.getSettingsCursor();
		// Only the first row is read. With no row, every constructor default remains.
		if (settingsCursor.moveToFirst()) {
			populateDataFromDB(settingsCursor);
		}
		settingsCursor.close();
	}

	/**
	 * Assigns every field, so once a row exists none of the constructor defaults survives.
	 */
	private void populateDataFromDB(Cursor settingsCursor) {
		m_bKeepScreenOn = readKeepScreenOn(settingsCursor);
		m_sessionResolution = readSessionResolution(settingsCursor);
		m_bExtendedKeyboard = readExtendedKeyboardEnabled(settingsCursor);
		m_keyboardMap = readExtendedKeyboardMap(settingsCursor);
		m_sdCardAccessLevel = readSDCardAccessLevel(settingsCursor);
		m_bPredictiveText = readPredictiveText(settingsCursor);
		m_bLocalIME = readLocalIME(settingsCursor);
		m_bClipboard = readClipboardAccessSetting(settingsCursor);
		m_bAskBeforeExit = readAskBeforeExiting(settingsCursor);
		m_audioSetting = readAudioSetting(settingsCursor);
		m_screenOrientation = readScreenOrientation(settingsCursor);
		m_sslsdktlsv = readSSLSDKTlsvSetting(settingsCursor);
	}

	public long getExtendedKeyboardMap() {
		return m_keyboardMap;
	}

	private static long readExtendedKeyboardMap(Cursor settingsCursor) {
		return settingsCursor.getLong(settingsCursor.getColumnIndex("keyboardmap"));
	}

	public boolean isExtendedKeyboardEnabled() {
		return m_bExtendedKeyboard;
	}

	/**
	 * Any nonzero value is true, so 2 gives true; readClipboardAccessSetting needs exactly 1, so 2
	 * gives false there.
	 */
	private static boolean readExtendedKeyboardEnabled(Cursor settingsCursor) {
		int setting = settingsCursor.getInt(settingsCursor.getColumnIndex("enableExtendedKeyboard"));
		return setting != 0;
	}

	public int getSessionResolution() {
		return m_sessionResolution;
	}

	private static int readSessionResolution(Cursor settingsCursor) {
		return settingsCursor.getInt(settingsCursor.getColumnIndex("sessionResolution"));
	}

	public boolean isKeepScreenOn() {
		return m_bKeepScreenOn;
	}

	private static boolean readKeepScreenOn(Cursor settingsCursor) {
		int setting = settingsCursor.getInt(settingsCursor.getColumnIndex("keepDisplayOn"));
		return setting != 0;
	}

	public int getScreenOrientation() {
		return m_screenOrientation;
	}

	private static int readScreenOrientation(Cursor settingsCursor) {
		return settingsCursor.getInt(settingsCursor.getColumnIndex("screenOrientation"));
	}

	public int getSDCardAccessLevel() {
		return m_sdCardAccessLevel;
	}

	private static int readSDCardAccessLevel(Cursor settingsCursor) {
		return settingsCursor.getInt(settingsCursor.getColumnIndex("sdCardAccessLevel"));
	}

	public boolean askBeforeExiting() {
		return m_bAskBeforeExit;
	}

	private static boolean readAskBeforeExiting(Cursor settingsCursor) {
		int ask = settingsCursor.getInt(settingsCursor.getColumnIndex("askBeforeExiting"));
		return ask != 0;
	}

	public int getAudioSetting() {
		return m_audioSetting;
	}

	public int getSSLSDLTlsvSetting() {
		return m_sslsdktlsv;
	}
	
	private static int readAudioSetting(Cursor settingsCursor) {
		return settingsCursor.getInt(settingsCursor.getColumnIndex("audio"));
	}

	private static int readSSLSDKTlsvSetting(Cursor settingsCursor) {
		return settingsCursor.getInt(settingsCursor.getColumnIndex("sslsdk"));
	}

	public boolean getClipboardAccessSetting() {
		return m_bClipboard;
	}

	private static boolean readClipboardAccessSetting(Cursor settingsCursor) {
		// Only 1 enables clipboard access, so 0, 2 or any other value gives false.
		return settingsCursor.getInt(settingsCursor.getColumnIndex("clipboardAccess")) == 1;
	}

	public boolean getLocalIME() {
		return m_bLocalIME;
	}

	private static boolean readLocalIME(Cursor settingsCursor) {
		// Only 1 gives true, as in the clipboard read.
		return settingsCursor.getInt(settingsCursor.getColumnIndex("localIME")) == 1;
	}

	public boolean getPredictiveText() {
		return m_bPredictiveText;
	}

	private static boolean readPredictiveText(Cursor settingsCursor) {
		// Only 1 gives true; 0 and every other value give false, so the second branch changes
		// nothing.
		boolean ret = false;

		if (settingsCursor.getInt(settingsCursor.getColumnIndex("predictiveText")) == 1) {
			ret = true;
		} else if (settingsCursor.getInt(settingsCursor.getColumnIndex("predictiveText")) == 0) {
			ret = false;
		}

		return ret;
	}
}
