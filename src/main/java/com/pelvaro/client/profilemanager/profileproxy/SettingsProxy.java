/*
 * Loads session settings from the "HDX" SharedPreferences file into fields and serves them through
 * getters. Construction binds a Context, opens the preferences and loads every value at once.
 * refresh reopens the preferences and loads again, so getters reflect what was stored at the last
 * load, not live values. The field initializers are overwritten by the first load, which uses its
 * own per-key defaults for absent keys.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.Platform;

public class SettingsProxy {

	/**
	 * Uses whatever activity ActivitiesManager reports as current, so that activity is the Context
	 * kept in c for later refresh calls.
	 */
	public SettingsProxy() {
		Activity act = ActivitiesManager.getInstance().getCurrentActivity();
		construct(act);
	}
	
	public SettingsProxy(Context c) {
		construct(c);
	}
	
	private void construct(Context c) { 
		this.c = c;
		// Opening with MODE_MULTI_PROCESS lets a later getSharedPreferences call reload the file
		// if another process has changed it.
		m_Prefs = c.getSharedPreferences("HDX", Context.MODE_MULTI_PROCESS);
		internal_refresh();
	}
	
	public void refresh() { 
		// The preferences are fetched again before reloading, so that with MODE_MULTI_PROCESS
		// changes written by another process are picked up.
		m_Prefs = c.getSharedPreferences("HDX", Context.MODE_MULTI_PROCESS);
		internal_refresh();
	}
	
	/**
	 * Each key is read with a default that applies only when the key is absent from the file.
	 */
	private void internal_refresh(){
		m_bKeepScreenOn = m_Prefs.getBoolean("keepDisplayOn", false );
		m_sessionResolution = m_Prefs.getInt("sessionResolution", 1);
		m_bExtendedKeyboard = m_Prefs.getBoolean("enableExtendedKeyboard", true);
		m_keyboardMap = m_Prefs.getLong("keyboardmap", 60263761301L);			
		m_sdCardAccessLevel = m_Prefs.getInt("sdCardAccessLevel", 0);
		m_bPredictiveText = m_Prefs.getBoolean("predictiveText", false);
		// Local IME defaults to on only when Platform reports Japanese, Korean or Chinese; a
		// stored value overrides this in either direction.
		m_bLocalIME = m_Prefs.getBoolean("localIME", (Platform.isJapanese() || Platform.isKorean() || Platform.isChinese()));
		m_bClipboard = m_Prefs.getBoolean("clipboardAccess", true);
		m_bAskBeforeExit = m_Prefs.getBoolean("askBeforeExiting", true);
		m_audioSetting = m_Prefs.getInt("audio", 1);
		m_screenOrientation = m_Prefs.getInt("screenOrientation", 0);
		m_sslsdktlsv = m_Prefs.getInt("sslsdk", 2);
		// Absent key gives false here, whatever the field initializer says.
		m_serverCertificateValidation = m_Prefs.getBoolean("strictCertificateValidation", false);
	}

	public long getExtendedKeyboardMap() { 
		return m_keyboardMap;
	}

	public boolean isExtendedKeyboardEnabled() { 
		return m_bExtendedKeyboard;
	}

	public int getSessionResolution() {
		return (m_sessionResolution);
	}

	public boolean isKeepScreenOn() { 
		return m_bKeepScreenOn;
	}

	public int getScreenOrientation() { 
		return m_screenOrientation;
	}

	public int getSDCardAccessLevel() { 
		return m_sdCardAccessLevel;
	}

	public boolean askBeforeExiting() { 
		return m_bAskBeforeExit;
	}

	public int getAudioSetting() { 
		return m_audioSetting;
	}

	/**
	 * Returns the "sslsdk" value, which is 2 when the key is absent.
	 */
	public int getSSLSDLTlsvSetting() { 
		return m_sslsdktlsv;
	}

	public boolean getClipboardAccessSetting() { 
		return m_bClipboard;
	}

	public boolean getLocalIME() { 
		return m_bLocalIME;
	}

	public boolean getPredictiveText() { 
		return m_bPredictiveText;
	}

	public boolean getServerCertificateValidation() { 
		return m_serverCertificateValidation;
	}

	private Context c;
	protected SharedPreferences m_Prefs;

	@SuppressWarnings("unused")
	private static final String TAG = "SettingsProxy";

	protected boolean m_bKeepScreenOn;
	protected int m_sessionResolution = 1;
	protected int m_sdCardAccessLevel = 0;
	protected int m_screenOrientation = 0;
	protected int m_audioSetting = 1;
	protected boolean m_bClipboard = true;
	protected boolean m_bExtendedKeyboard = true;
	/**
	 * Same default as the "keyboardmap" read in internal_refresh.
	 */
	protected long m_keyboardMap = 60263761301L;
	protected boolean m_bPredictiveText = false;
	protected boolean m_bLocalIME = (Platform.isJapanese() || Platform.isKorean() || Platform.isChinese());
	protected boolean m_bAskBeforeExit = true;
	protected int m_sslsdktlsv = 2;
	/**
	 * Both constructors overwrite this through internal_refresh, which yields false when
	 * "strictCertificateValidation" is absent, so this initial true is never returned.
	 */
	protected boolean m_serverCertificateValidation = true;

}
