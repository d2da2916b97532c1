/*
 * Persists two tri-state answers, whether decoders buffer frames and whether they stretch on
 * round-up, as strings in the SharedPreferences supplied by AppStateManager. A missing key reads
 * as NOT_SET, and the setters store only true or false, so a stored answer can never be reset to
 * NOT_SET through this class.
 */
package com.pelvaro.graphics;

import android.content.SharedPreferences;

import settings2.AppStateManager;

public class MediaCodecPrefs {

	private static final String PREFKEY_MEDIACODECSTRETCHESONROUNDUP = "mediacodecstretchesonroundup";
	private static final String PREFKEY_MEDIACODECBUFFERS = "mediacodecbuffers";

	private static final String PREFVAL_TRISTATE_NOTSET = "notset";
	private static final String PREFVAL_TRISTATE_TRUE = "true";
	private static final String PREFVAL_TRISTATE_FALSE = "false";

    private final AppStateManager m_sharedPreferencesFactory;

    public MediaCodecPrefs(AppStateManager sharedPreferencesFactory)
    {
        m_sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public TriStatePref GetMediaCodecStretchesOnRoundUpPref()
    {
        return GetTriStatePref(PREFKEY_MEDIACODECSTRETCHESONROUNDUP);
    }

    public TriStatePref GetMediaCodecBuffersPref()
    {
        return GetTriStatePref(PREFKEY_MEDIACODECBUFFERS);
    }

    /**
     * The stored string is compared case-insensitively. Any other stored text throws an unchecked
     * RuntimeException without a message.
     */
    private TriStatePref GetTriStatePref(String key)
    {
        TriStatePref retVal;

        String strVal = m_sharedPreferencesFactory.getSharedPreferences().getString(key, PREFVAL_TRISTATE_NOTSET);

        if (strVal.equalsIgnoreCase(PREFVAL_TRISTATE_NOTSET))
        {
            retVal = TriStatePref.NOT_SET;
        }
        else if (strVal.equalsIgnoreCase(PREFVAL_TRISTATE_TRUE))
        {
            retVal = TriStatePref.TRUE;
        }
        else if (strVal.equalsIgnoreCase(PREFVAL_TRISTATE_FALSE))
        {
            retVal = TriStatePref.FALSE;
        }
        else
        {
            throw new RuntimeException();
        }
        return retVal;
    }

    public void SetMediaCodecStretchesOnRoundUpPref(boolean truth)
    {
        SetTriStatePref(PREFKEY_MEDIACODECSTRETCHESONROUNDUP, truth);
    }

    private void SetTriStatePref(String key, boolean truth)
    {
        SharedPreferences.Editor edit = m_sharedPreferencesFactory.getSharedPreferences().edit();
        String strVal;
        strVal = truth ? PREFVAL_TRISTATE_TRUE : PREFVAL_TRISTATE_FALSE;
        edit.putString(key, strVal);
        // commit writes synchronously, so the value is stored before the setter returns. Its
        // boolean success result is not checked.
        edit.commit();
    }

    public void SetMediaCodecBuffersPref(boolean truth)
    {
        SetTriStatePref(PREFKEY_MEDIACODECBUFFERS, truth);
    }

	public enum TriStatePref
	{
		NOT_SET,
		TRUE,
		FALSE
	}

}
