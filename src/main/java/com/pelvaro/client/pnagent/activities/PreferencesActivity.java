/*
 * Shows the client's settings on Android preference screens and copies values both ways between
 * WriteSettings and the preference widgets. Before Honeycomb, onCreate loads one XML screen and
 * onResume fills it. On later releases, onBuildHeaders lists one header per settings group. Each
 * nested PreferenceFragment, when it resumes, points the activity's shared m_prefScreen at its own
 * screen, registers the activity as change listener and calls the matching map*ToUI method. User
 * edits come back through onSharedPreferenceChanged, which stores each key in WriteSettings and
 * then notifies PNAgentBackplane. Extended keys are kept as one long bit mask, and an installed
 * soft token adds a screen whose controls follow token add and delete broadcasts.
 */
package com.pelvaro.client.pnagent.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;
import com.pelvaro.client.VersionSpecific.ICSHelper;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.pnagent.PNAgentBackplane;
import com.pelvaro.client.settings.WriteSettings;
import com.pelvaro.client.Receiver.repository.softtoken.IRefreshRSASoftoken;
import com.pelvaro.client.Receiver.repository.softtoken.RSATokenFileBroadcastReceiver;
import com.pelvaro.client.softtoken.RSATokenManager;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.List;

/**
 * TargetApi only silences lint warnings about the Honeycomb calls. The class still runs on older
 * releases, where usingFragments() returns false and the header and fragment paths are skipped.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The extra is read as an int by initializeStateFromIntent, where any non-zero value means
     * true. In the bundles built by createBundleFromState and read by initializeStateFromBundle it
     * is stored as a boolean.
     */
    public static final String LAUNCHED_WI_APP_STORE_KEY = "launchedWIAppStoreKey";

    /**
     * Only the presence of this extra is tested. With it, onCreate and onBuildHeaders take state
     * from the intent. Without it, onCreate marks a fragment as showing.
     */
    public static final String PROFILE_ID_KEY = "ProfileId";
    /**
     * This boolean extra selects the reduced layout that holds only the extended key settings, on
     * both the single-screen and the header-based path.
     */
    private final static String LAUNCHED_FROM_SESSION_KEY = "launchedFromSessionKey";
    
    /**
     * Both initializeState methods set this from PNAgentBackplane.getInstance(). While it is
     * non-null, it is told after every preference change that reaches onSharedPreferenceChanged.
     */
    private PNAgentBackplane m_backPlane;
    
    private static final int MEDIA_MOUNTED = 0;            // Indicates external storage media is mounted read / write
    private static final int MEDIA_MOUNTED_READ_ONLY = 1;  // Indicates external storage media is mounted read only
    private static final int MEDIA_REMOVED = 2;            // Indicates external storage media is not present (or removed)
    private static final int MEDIA_SHARED = 3;             // Indicates the external storage media is not mounted, it is shared via USB
    private static final int MEDIA_UNAVAILABLE = 4;        // Indicates unknown state / other state (media is not available)

    /**
     * Holds one bit per m_keyMap entry. It is reloaded from WriteSettings before use and written
     * back whole by enableKey and disableKey.
     */
    private long m_keyboardMask;
    private Resources m_resources;

    /**
     * Every setting lives here; the preference widgets only mirror its values.
     */
    private WriteSettings m_settings;
    private boolean m_keyboardEnabled;

    /**
     * All find, map and update helpers look up keys in this screen. On the single-screen path it
     * is set once in initializeForPreHoneyCombDevices. With fragments, whichever fragment resumed
     * last replaces it, so lookups for keys outside that fragment's XML return null.
     */
    private PreferenceScreen m_prefScreen;
    
    /**
     * Set only when onCreate finds no PROFILE_ID_KEY extra. On phones that use fragments,
     * onKeyDown then sends back to onBackPressed instead of closeActivityAndReturn.
     */
    private boolean m_bShowingFragment;
    
    /**
     * True only when Platform reports recording support and the device has a microphone. It
     * selects the list audioRecordingSettingsKey over the switch audioKey, and the other entry is
     * removed from the screen.
     */
    private boolean m_bAudioRecordingSupported;

    /**
     * Each value must equal the binary name of its nested fragment class. Headers name their
     * fragment by this string, and isValidFragment accepts only these eight strings.
     */
    private static final String FRAGMENT_ABOUT = "com.pelvaro.client.pnagent.activities.PreferencesActivity$About";
    private static final String FRAGMENT_KEYBOARD = "com.pelvaro.client.pnagent.activities.PreferencesActivity$Keyboard";
    private static final String FRAGMENT_DISPLAY_OPTIONS = "com.pelvaro.client.pnagent.activities.PreferencesActivity$DisplayOptions";
    private static final String FRAGMENT_AUDIO_OPTIONS = "com.pelvaro.client.pnagent.activities.PreferencesActivity$AudioOptions";
    private static final String FRAGMENT_ADVANCED_OPTIONS = "com.pelvaro.client.pnagent.activities.PreferencesActivity$AdvancedOptions";
    private static final String FRAGMENT_SSLSDKOPTIONS = "com.pelvaro.client.pnagent.activities.PreferencesActivity$SSLSDKOptions";
    private static final String FRAGMENT_EXTENDED_KEY_SETTINGS = "com.pelvaro.client.pnagent.activities.PreferencesActivity$ExtendedKeySettings";
    private static final String FRAGMENT_RSASOFT_TOKEN = "com.pelvaro.client.pnagent.activities.PreferencesActivity$RSASoftToken";
    
    private boolean  m_bWIAppStoreActivity;

    /**
     * Registered only on the single-screen path and unregistered in onDestroy. With fragments,
     * RSASoftToken registers its own receiver while it is resumed.
     */
    private RSATokenFileBroadcastReceiver m_rsaTokenFileBroadcastReceiver = null;
    /**
     * Kept after the entry is removed from the screen, so updatePreferenceOnTokenAdd can put the
     * same entry back. It stays null when the session layout is loaded.
     */
    private Preference m_rsaTokenPreference=null;
    /**
     * Created anew in every onResume and unregistered in every onPause.
     */
    private BroadcastReceiver m_externalStorageReceiver;
    /**
     * Built by initKeyMap in onCreate. Each entry's m_isHidden flag persists for the activity's
     * lifetime.
     */
    private KeyStringToKeyValue[] m_keyMap=null;
    /**
     * Null when createRSATokenManager failed, and every use checks for null first. It is replaced
     * each time a token file broadcast arrives.
     */
    private RSATokenManager m_rsaTokenMgr = null;
    private boolean m_blaunchedFromReceiverViewActivity;

    /**
     * Called from onCreate and again from onBuildHeaders whenever the intent carries
     * PROFILE_ID_KEY.
     */
    private void initializeStateFromIntent(final Intent i)
    {
        m_bWIAppStoreActivity = i.getIntExtra(LAUNCHED_WI_APP_STORE_KEY, 0) != 0;
        m_backPlane = PNAgentBackplane.getInstance();
    }

    private void initializeStateFromBundle(final Bundle b)
    {
        m_bWIAppStoreActivity = b.getBoolean(LAUNCHED_WI_APP_STORE_KEY, false);
        m_backPlane = PNAgentBackplane.getInstance();
    }

    /**
     * This bundle is handed to every header and to the phone ExtendedKeySettings fragment as
     * arguments. Each fragment's onResume restores m_bWIAppStoreActivity from it through
     * initializeStateFromBundle.
     */
    private Bundle createBundleFromState()
    {
        final Bundle b = new Bundle();
        b.putBoolean(LAUNCHED_WI_APP_STORE_KEY, m_bWIAppStoreActivity);
        return b;
    }

    /**
     * @return true if this is a tablet device.
     */
    public boolean isTabletDevice()
    {
        return Platform.isTabletDevice(this);
    }
    /**
     * The header and fragment UI exists from Honeycomb on; below it the single XML screen is used.
     */
    private boolean usingFragments()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * On tablets the platform opens the requested fragment itself. On phones only the
     * extendedkeyboardkey entry is handled: a new ExtendedKeySettings fragment gets the current
     * state as arguments and is pushed with a back stack entry. Any other key returns false.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) 
    {
        boolean bResult = false;
        if(isTabletDevice())
        {
            super.onPreferenceStartFragment(caller, pref);
            bResult = true;
        }
        else if ("extendedkeyboardkey".equals(pref.getKey()))
        {
            PreferenceFragment frag = new ExtendedKeySettings();
            frag.setArguments(createBundleFromState()); // Pass in the state we want to preserve
            startPreferenceFragment(frag, true);
            bResult = true;
        }       
        return bResult;
    }
    
    /**
     * Loads the single layout used before fragments. Launched from a session, it holds only the
     * extended key settings. Otherwise it is the full layout, trimmed to the current audio support
     * and token state.
     */
    private void initializeForPreHoneyCombDevices()
    {
        if (m_blaunchedFromReceiverViewActivity)
        {
            addPreferencesFromResource(R.xml.preferences_extendedkeysettings);
            m_prefScreen = getPreferenceScreen();
        }
        else
        {
            addPreferencesFromResource(R.xml.preferences);
            m_prefScreen = getPreferenceScreen();

            // The full XML holds both audio entries. Only the one matching
            // m_bAudioRecordingSupported stays, and mapAudioSettingsToUI later looks up that same
            // entry.
            PreferenceGroup audioPref = (PreferenceGroup) m_prefScreen.findPreference("audioSettingsKey");

            if (m_bAudioRecordingSupported)
                audioPref.removePreference(audioPref.findPreference("audioKey"));
            else
                audioPref.removePreference(audioPref.findPreference("audioRecordingSettingsKey"));

            // The token entry is removed when there is no manager or no token is installed. Its
            // reference is kept so updatePreferenceOnTokenAdd can add it back.
            m_rsaTokenPreference = m_prefScreen.findPreference("rsaManageTokenKey");
            if ((m_rsaTokenMgr == null) || !m_rsaTokenMgr.isTokenInstalled())
                m_prefScreen.removePreference(m_rsaTokenPreference);
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) 
    {
        // The session flag is read before super.onCreate because PreferenceActivity.onCreate
        // builds the headers on Honeycomb and later, and onBuildHeaders branches on this flag.
        Intent intent = getIntent();
        m_blaunchedFromReceiverViewActivity = intent.getBooleanExtra(LAUNCHED_FROM_SESSION_KEY, false);
        super.onCreate(savedInstanceState);

        m_settings = new WriteSettings(this);
        
        m_resources = getResources(); 
        
        VERSION.initialize(this);
        
        // Without PROFILE_ID_KEY the state fields keep their defaults, m_bWIAppStoreActivity false
        // and m_backPlane null, until a fragment's onResume calls initializeStateFromBundle.
        if (intent.hasExtra(PROFILE_ID_KEY))
            initializeStateFromIntent(getIntent());
        else
            m_bShowingFragment = true;
            
        // The manager is created after super.onCreate, so headers built inside super.onCreate have
        // no token entry. The invalidateHeaders call below rebuilds them once the manager exists.
        m_rsaTokenMgr = createRSATokenManager(this);

        // If fragments are not supported...
        if (!usingFragments())
        {
            // React to changes in rsa token
            final PreferencesActivity activity = this;
            // On a token file broadcast, the manager is rebuilt and the token entry and its
            // controls are added to or removed from the single screen.
            m_rsaTokenFileBroadcastReceiver = new RSATokenFileBroadcastReceiver(new IRefreshRSASoftoken()
            {
                @Override
                public void refreshRSASoftoken()
                {
                    m_rsaTokenMgr = createRSATokenManager(activity);
                    updatePreferenceScreen();
                }
            }
            );
            RSATokenFileBroadcastReceiver.registerBroadcastReciever(m_rsaTokenFileBroadcastReceiver, this);
        }

        // The key map must exist before onResume runs any map method, and the audio flag before
        // initializeForPreHoneyCombDevices trims the audio entries.
        initKeyMap();
        m_bAudioRecordingSupported = Platform.isAudioRecordingSupported() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

        if (!usingFragments())
            initializeForPreHoneyCombDevices();
        else
        {
            // Makes the platform run onBuildHeaders again now that m_rsaTokenMgr is set, so the
            // token header appears when a token is installed.
            invalidateHeaders();
            if (isTabletDevice())
            {
                HoneycombHelper.setDisplayHomeAsUpEnabled(this, true);
                getWindow().setBackgroundDrawableResource(R.color.x1_background_generic);
            }
        }
        // Set the list cache color hint to transparent
        getListView().setCacheColorHint(0);
    }
    
    /**
     * Keys missing from the current screen are ignored, which lets the token helpers run on
     * screens that lack some token entries.
     */
    private void setPreferenceEnableDisableState(String key, boolean bEnable)
    {
        Preference preference = m_prefScreen.findPreference(key);
        if (preference != null)
            preference.setEnabled(bEnable);
    }

    /**
     * Token summaries are refreshed first; then the four token entries are enabled or disabled
     * together.
     */
    private void updateRSATokenScreenControls(boolean bEnable)
    {
        showTokenData();
        setPreferenceEnableDisableState("tokenSerialNumberKey", bEnable);
        setPreferenceEnableDisableState("tokenExpiryDateKey", bEnable);
        setPreferenceEnableDisableState("tokenGetPasscode", bEnable);
        setPreferenceEnableDisableState("tokenDelete", bEnable);
    }

    private void updatePreferenceOnTokenAdd()
    {
        if (m_rsaTokenPreference != null)
            m_prefScreen.addPreference(m_rsaTokenPreference);     

        updateRSATokenScreenControls(true);
    }
    
    /**
     * The controls are disabled before the entry is removed. With no stored entry, only the
     * controls change.
     */
    private void updatePreferenceOnTokenDelete()
    {
        updateRSATokenScreenControls(false);
        if (m_rsaTokenPreference != null)
            m_prefScreen.removePreference(m_rsaTokenPreference);     
    }    
    
    /**
     * A null manager is handled the same as no installed token.
     */
    private void updatePreferenceScreen()
    {
        if((m_rsaTokenMgr != null) && m_rsaTokenMgr.isTokenInstalled())
            updatePreferenceOnTokenAdd();
        else
            updatePreferenceOnTokenDelete();
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);  
    }
    
    /**
     * The action bar home button, enabled for tablets in onCreate, closes the activity. Any other
     * item is left unhandled and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean rslt = false;

        switch (item.getItemId()) {
           case android.R.id.home:
           {
              rslt = true;
              finish();
           }
           break;
        }
        return rslt;
    }   

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bResult = false;
        // Handle the back key
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
            if (isTabletDevice())
            {
                // Below Honeycomb a tablet does not consume the key, so the default back handling
                // runs. From Honeycomb onBackPressed lets the platform pop a fragment or finish.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    bResult = false;
                else
                {
                    bResult = true;
                    onBackPressed();
                }
            }
            else
            {
                // On phones, back from the app store flow or from an open fragment goes to
                // onBackPressed. Otherwise closeActivityAndReturn sets a result first.
                bResult = true; // we will consume this key
                if (m_bWIAppStoreActivity)
                    onBackPressed();
                else
                {
                    // When showing a fragment, the back key returns to the previous fragment
                    // instead of leaving the activity.
                    if (usingFragments() && m_bShowingFragment)
                        onBackPressed();
                    else
                        closeActivityAndReturn();
                }
            }
        }
        return bResult;
    }

    /**
     * Sets RESULT_OK with an empty intent on the parent when this activity is embedded in one,
     * otherwise on itself, then leaves through onBackPressed.
     */
    private void closeActivityAndReturn()
    {
        Intent intent = new Intent();
        if (getParent() != null)
            getParent().setResult(Activity.RESULT_OK, intent);
        else
            this.setResult(Activity.RESULT_OK, intent);
        
        onBackPressed();
    }
    
    /**
     * One extended key: its preference key, its single bit in the mask, and whether
     * showHideKEY_IMEMODE removed it from the screen.
     */
    private class KeyStringToKeyValue 
    {
        public KeyStringToKeyValue(String key, long value) { m_key = key; m_value = value; m_isHidden = false; }
        public String m_key;
        public long     m_value;
        public boolean m_isHidden;
    }
    
    private void initKeyMap()
    {
        // Entry i holds bit 1L << i, so the 44 keys use bits 0 to 43 of the long mask. For
        // example, index 10, strEsc, is 1024 = 1L << 10. A new key needs the next unused power of
        // two and a larger array.
        m_keyMap = new KeyStringToKeyValue[44];
        // Maps each extended key preference to its bit in the keyboard mask stored by the client.
        
        m_keyMap[0] = new KeyStringToKeyValue("strAlt",        1L);   
        m_keyMap[1] = new KeyStringToKeyValue("strAltTab",    2L);    
        m_keyMap[2] = new KeyStringToKeyValue("strCopy",        4L);    
        m_keyMap[3] = new KeyStringToKeyValue("strCtrlAltDel",     8L);    
        m_keyMap[4] = new KeyStringToKeyValue("strCtrl",    16L);   
        m_keyMap[5] = new KeyStringToKeyValue("strCtrlEsc", 32L);   
        m_keyMap[6] = new KeyStringToKeyValue("strAltF4",    64L);   
        m_keyMap[7] = new KeyStringToKeyValue("strCut",    128L);   
        m_keyMap[8] = new KeyStringToKeyValue("strDel",    256L);   
        m_keyMap[9] = new KeyStringToKeyValue("strEnd",    512L);   
        m_keyMap[10] = new KeyStringToKeyValue("strEsc", 1024L);   
        m_keyMap[11] = new KeyStringToKeyValue("strF1",    2048L);   
        m_keyMap[12] = new KeyStringToKeyValue("strF2",    4096L);   
        m_keyMap[13] = new KeyStringToKeyValue("strF3",    8192L);   
        m_keyMap[14] = new KeyStringToKeyValue("strF4",    16384L);   
        m_keyMap[15] = new KeyStringToKeyValue("strF5",    32768L);
        m_keyMap[16] = new KeyStringToKeyValue("strF6",    65536L);   
        m_keyMap[17] = new KeyStringToKeyValue("strF7",    131072L);   
        m_keyMap[18] = new KeyStringToKeyValue("strF8",    262144L);   
        m_keyMap[19] = new KeyStringToKeyValue("strF9",    524288L);   
        m_keyMap[20] = new KeyStringToKeyValue("strF10",    1048576L);   
        m_keyMap[21] = new KeyStringToKeyValue("strF11",    2097152L);   
        m_keyMap[22] = new KeyStringToKeyValue("strF12",    4194304L);   
        m_keyMap[23] = new KeyStringToKeyValue("strHomeKey",    8388608L);   
        m_keyMap[24] = new KeyStringToKeyValue("strInsert",    16777216L);   
        m_keyMap[25] = new KeyStringToKeyValue("strPgDown",    33554432L);   
        m_keyMap[26] = new KeyStringToKeyValue("strPgUp",    67108864L);   
        m_keyMap[27] = new KeyStringToKeyValue("strPaste",    134217728L);   
        m_keyMap[28] = new KeyStringToKeyValue("strRefresh",    268435456L);  
        m_keyMap[29] = new KeyStringToKeyValue("strSave",    536870912L);   
        m_keyMap[30] = new KeyStringToKeyValue("strShift",    1073741824L);    
        // From index 31 on, values exceed the int range (2147483648 is 1L << 31), which is why the
        // literals and the mask are long.
        m_keyMap[31] = new KeyStringToKeyValue("strSlideShow",    2147483648L);    
        m_keyMap[32] = new KeyStringToKeyValue("strStartMenu",    4294967296L);   
        m_keyMap[33] = new KeyStringToKeyValue("strTab",    8589934592L);   
        m_keyMap[34] = new KeyStringToKeyValue("strUndo",    17179869184L);   
        m_keyMap[35] = new KeyStringToKeyValue("strWin",    34359738368L);
        m_keyMap[36] = new KeyStringToKeyValue("strIMELanguage",    68719476736L);
        // showHideKEY_IMEMODE finds this entry by this exact value, bit 37, so the two places must
        // change together.
        m_keyMap[37] = new KeyStringToKeyValue("strIMEMode",    137438953472L);
        m_keyMap[38] = new KeyStringToKeyValue("strBackspace",    274877906944L);

        m_keyMap[39] = new KeyStringToKeyValue("strRTL",      549755813888L); 
        m_keyMap[40] = new KeyStringToKeyValue("strUpKey",    1099511627776L);
        m_keyMap[41] = new KeyStringToKeyValue("strDownKey",  2199023255552L);  
        m_keyMap[42] = new KeyStringToKeyValue("strLeftKey",  4398046511104L);  
        m_keyMap[43] = new KeyStringToKeyValue("strRightKey", 8796093022208L);
    }

    /**
     * ORs the bit into the mask and stores the whole mask. For example, mask 1 (strAlt) with key
     * 1024 (strEsc) gives 1025. Enabling a bit that is already set still writes the unchanged
     * mask.
     */
    public long enableKey(long key)
    {
        m_keyboardMask = m_keyboardMask | key;
        m_settings.updateProfileKeyboardMapping(m_keyboardMask);
        return m_keyboardMask;
    }
    
    /**
     * All ones minus key equals the bitwise complement of key, so the AND clears exactly key's
     * bits. For example, with mask 1025 and key 1024, the complement keeps every bit but bit 10,
     * and the result is 1. Clearing a bit that is already clear still writes the mask.
     */
    public long disableKey(long key)
    {
        final long disableKey = 0xFFFFFFFFFFFFFFFFL;
        key = m_keyboardMask & (disableKey - key );
        m_keyboardMask = key;        
        m_settings.updateProfileKeyboardMapping(m_keyboardMask);
        return m_keyboardMask;
    }

    /**
     * On the single screen the keyboard switches and the extended keys sit in one screen, so both
     * are filled together.
     */
    private void mapKeyboardPreferencesToPreferenceScreen()
    {   
        mapKeyboardSettingsToUI();
        mapExtendedKeysToUI();
    }

    /**
     * Expects showExtendedKeyboard, predictiveText and localIME in m_prefScreen. Each switch is
     * set from its stored value, and the cached m_keyboardEnabled is refreshed.
     */
    private void mapKeyboardSettingsToUI()
    {
        // Enable/disable the entire extended keyboard...
        final Preference keyboardEnabledPreference = m_prefScreen.findPreference("showExtendedKeyboard");
        m_keyboardEnabled = m_settings.isExtendedKeyboardEnabled();
        setTwoStatePreferenceChecked(keyboardEnabledPreference, m_keyboardEnabled);

        final Preference predictiveTextPreference = m_prefScreen.findPreference("predictiveText");
        boolean bPredictive = m_settings.getPredictiveText();
        setTwoStatePreferenceChecked(predictiveTextPreference, bPredictive);
        predictiveTextPreference.setSummary(null);  // Summary field is not used.
        
        // Local IME options.
        mapLocalIMESettingsToUI();
    }
    
    /**
     * From Ice Cream Sandwich the entry is handed to ICSHelper as a switch preference. Below it
     * the entry must be a CheckBoxPreference, or the cast throws ClassCastException.
     */
    private static void setTwoStatePreferenceChecked(final Preference p, final boolean checked)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)        
        {
            // Use switch preferences when supported
            ICSHelper.setSwitchPreferenceState(p, checked);
        }
        else
            ((CheckBoxPreference)p).setChecked(checked);
    }
    
    /**
     * Reads the state back the same way setTwoStatePreferenceChecked writes it, chosen by platform
     * release.
     */
    private static boolean getTwoStatePreferenceChecked(final Preference p)
    {
        boolean bChecked;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)        
        {
            // Use switch preferences when supported
            bChecked = ICSHelper.getSwitchPreferenceState(p);
        }
        else
            bChecked = ((CheckBoxPreference)p).isChecked();
            
        return bChecked;        
    }
    
    /**
     * The stored mask is loaded before showHideKEY_IMEMODE, which may clear the IME mode bit
     * through disableKey acting on m_keyboardMask. Each visible key's switch is then checked when
     * its bit is set. For example, mask 1025 checks strAlt and strEsc and clears every other
     * visible key. Hidden entries are skipped because their preference is no longer on the screen.
     */
    private void mapExtendedKeysToUI()
    {
        m_keyboardMask = m_settings.getExtendedKeyboardMap();

        showHideKEY_IMEMODE();

        for (KeyStringToKeyValue keyVal : m_keyMap)
        {
            if (!keyVal.m_isHidden)
            {
                boolean keyChecked = ((m_keyboardMask & keyVal.m_value) != 0);
                setTwoStatePreferenceChecked(m_prefScreen.findPreference(keyVal.m_key), keyChecked);
            }
        }
    }

    private void mapAdvancedDisplaySettingsToUI()
    {
        final Preference keepDisplayOnPref = m_prefScreen.findPreference("keepscreenOnKey");
        boolean keepDisplayOn = (boolean)m_settings.isKeepScreenOn();
        setTwoStatePreferenceChecked(keepDisplayOnPref, keepDisplayOn);

        // Portrait and landscape are matched against Configuration constants. Any other stored
        // value, including the ORIENTATION_UNDEFINED written by updateOrientationSeting, shows the
        // auto choice. The list value is the localized string itself, so the list's entry values
        // must be these same resource strings.
        ListPreference orientationPref = (ListPreference)m_prefScreen.findPreference("displayOrientationKey");
        int orientation = m_settings.getScreenOrientation();
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                orientationPref.setValue(m_resources.getString(com.pelvaro.Receiver.R.string.portraitOrientation));
                orientationPref.setSummary(com.pelvaro.Receiver.R.string.portraitOrientation);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientationPref.setValue(m_resources.getString(com.pelvaro.Receiver.R.string.landscapeOrientation));
                orientationPref.setSummary(com.pelvaro.Receiver.R.string.landscapeOrientation);
                break;
            default:
                orientationPref.setValue(m_resources.getString(com.pelvaro.Receiver.R.string.autoOrientation));
                orientationPref.setSummary(com.pelvaro.Receiver.R.string.autoOrientation);
                break;
        }
    }

    private void mapSSLSDKSettingsToUI()
    {
        ListPreference sessionResPref = (ListPreference)m_prefScreen.findPreference("sslsdkAccessKey");
        // Stored codes 4 and 8 select the sslsdkTLS11 and sslsdkTLS12 strings; 2 and any other
        // code show sslsdkDefault. updateSSLSDKForListPreference turns the strings back into the
        // same codes.
        int proto_level = m_settings.getSSLSDLTlsvSetting();

        int summary_str_id = 0;
        switch (proto_level)
        {
            case 4:
                summary_str_id = com.pelvaro.Receiver.R.string.sslsdkTLS11;
                break;
            case 8:
                summary_str_id = com.pelvaro.Receiver.R.string.sslsdkTLS12;
                break;
            case 2:
            default:
                summary_str_id = com.pelvaro.Receiver.R.string.sslsdkDefault;
                break;
        }
        sessionResPref.setValue(m_resources.getString(summary_str_id));
        sessionResPref.setSummary(summary_str_id);
    }
    
    private void mapDisplaySettingsToUI()
    {
        ListPreference sessionResPref = (ListPreference)m_prefScreen.findPreference("sessionResolutionKey");
        // Stored codes 1, 6 and 7 each pair with their own string. 0 and every other code show
        // resolutionFromServer, which updateSessionResolution writes back as 0.
        int resolution = m_settings.getSessionResolution();
        int summaryId = 0;
        switch (resolution)
        {
            case 1:
                summaryId = com.pelvaro.Receiver.R.string.resolutionFitToScreen;
                break;
            case 6:
                summaryId = com.pelvaro.Receiver.R.string.resolution_0_5X;
                break;
            case 7:
                summaryId = com.pelvaro.Receiver.R.string.resolutionForMetroApps;
                break;
            default:
                summaryId = com.pelvaro.Receiver.R.string.resolutionFromServer;
                break;
        }
        sessionResPref.setValue(m_resources.getString(summaryId));
        sessionResPref.setSummary(summaryId);
    }
    
    private void mapClipboardAccessSettingsToUI()
    {
        final Preference pref = m_prefScreen.findPreference("clipboardAccess");
        boolean clipboardAccess = m_settings.getClipboardAccessSetting();
        setTwoStatePreferenceChecked(pref, clipboardAccess);
    }

    private void mapStrictCertificateValidationSettingsToUI()
    {
        final Preference pref = m_prefScreen.findPreference("strictCertificateValidation");
        boolean serverCertificateValidationEnabled = m_settings.getServerCertificateValidation();
        setTwoStatePreferenceChecked(pref, serverCertificateValidationEnabled);
    }
    
    /**
     * With recording support, the three-way list shows the string for code 1 or 2, and the off
     * string for 0 or any other code. Without it, the switch is checked for any non-zero code, so
     * a stored 2 also shows as on.
     */
    private void mapAudioSettingsToUI()
    {
        if (m_bAudioRecordingSupported)
        {
            final ListPreference audioPref = (ListPreference)m_prefScreen.findPreference("audioRecordingSettingsKey");
    
            String summaryText;
            final int audioSetting = m_settings.getAudioSetting();
            switch (audioSetting)
            {
                case 1:
                    summaryText = m_resources.getString(com.pelvaro.Receiver.R.string.strAudioPlaybackOnly);
                    break;
                case 2:
                    summaryText = m_resources.getString(com.pelvaro.Receiver.R.string.strAudioPlayBackAndRecording);
                    break;
                default:
                    summaryText = m_resources.getString(com.pelvaro.Receiver.R.string.strAudioTurnOff);
                    break;
            }
            audioPref.setValue(summaryText);
            audioPref.setSummary(summaryText);
        }
        else
        {
            final Preference pref = m_prefScreen.findPreference("audioKey");

            final int audioSetting = m_settings.getAudioSetting();
            setTwoStatePreferenceChecked(pref, audioSetting != 0);
        }
    }
    
    private void mapLocalIMESettingsToUI()
    {
        final Preference pref = m_prefScreen.findPreference("localIME");
        boolean bSetting = m_settings.getLocalIME();
        setTwoStatePreferenceChecked(pref, bSetting);
    }

    /**
     * Each helper looks up its own key in m_prefScreen, so this must run while that screen holds
     * all of the advanced keys.
     */
    private void mapAdvancedSettingsToUI()
    {
        mapSdCardSettingsToUI();
        
        final boolean askBeforeExiting = m_settings.askBeforeExiting();
        final Preference askPref = m_prefScreen.findPreference("askBeforeExiting");
        setTwoStatePreferenceChecked(askPref, askBeforeExiting);

        mapClipboardAccessSettingsToUI();

        mapAdvancedDisplaySettingsToUI();

        mapStrictCertificateValidationSettingsToUI();
    }

    /**
     * The stored level is shown only when media is mounted read/write: 1 is full access, 2 is read
     * access, and anything else is no access. In any other media state the list value is left
     * alone, and the summary says why access cannot be set.
     */
    synchronized private void mapSdCardSettingsToUI()
    {
        int accessLevel = m_settings.getSDCardAccessLevel();
        String summaryText;
        ListPreference lp = (ListPreference)m_prefScreen.findPreference("allowSdCardAccessKey");
        int sdCardState = getSdCardState();
        if (sdCardState == MEDIA_MOUNTED)
        {
            switch (accessLevel)
            {                
                case 1:
                    summaryText = m_resources.getString(com.pelvaro.Receiver.R.string.fullAccess);
                    break;
                case 2:
                   summaryText = m_resources.getString(com.pelvaro.Receiver.R.string.readAccess);
                   break;

                default:
                    summaryText = m_resources.getString(com.pelvaro.Receiver.R.string.noAccess);
                    break;
            }
            lp.setValue(summaryText);
            lp.setSummary(summaryText);
        }
        else 
        {
            lp.setSummary(getAdditionalSdCardSummaryText());
        }
    }

    /**
     * Any of these media broadcasts re-maps the SD card entry, but only while the current screen
     * holds it. With fragments, m_prefScreen may belong to another group or be null. The file data
     * scheme is added because media broadcasts carry the mount point as a file URI, and a filter
     * without a scheme would not match them.
     */
    private void startWatchingExternalStorage()
    {
        m_externalStorageReceiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                if (m_prefScreen != null)
                {
                    if (m_prefScreen.findPreference("allowSdCardAccessKey") != null)
                        mapSdCardSettingsToUI();
                }        
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addDataScheme("file");
        registerReceiver(m_externalStorageReceiver, intentFilter);
    }

    /**
     * Must follow a startWatchingExternalStorage call: onPause unregisters the receiver that the
     * preceding onResume registered.
     */
    private void stopWatchingExternalStorage()
    {
        unregisterReceiver(m_externalStorageReceiver);
    }
    
    /**
     * Acts only on the entry with bit 37, strIMEMode. When none of Platform.isJapanese, isKorean
     * or isChinese is true, the switch is removed from the extendedKeySettingsKey group, its bit
     * is cleared and stored, and the entry is marked hidden. An exception during this, such as a
     * missing group, leaves the entry marked visible. In those three languages the entry is marked
     * visible, but a preference removed earlier is not re-added here.
     */
    private void showHideKEY_IMEMODE()
    {
        for (KeyStringToKeyValue keyVal : m_keyMap)
        {
            if(keyVal.m_value != 137438953472L)
                continue;

            if(!Platform.isJapanese() && !Platform.isKorean() && !Platform.isChinese())
            {
                if (!keyVal.m_isHidden)
                {
                    try
                    {
                        PreferenceGroup extendedKeys = (PreferenceGroup) m_prefScreen.findPreference("extendedKeySettingsKey");
                        extendedKeys.removePreference(m_prefScreen.findPreference(keyVal.m_key));
                        disableKey(keyVal.m_value);
                        keyVal.m_isHidden = true;
                    }
                    catch (Exception e)
                    {
                        keyVal.m_isHidden = false;
                    }
                }
            }
            else
            {
                keyVal.m_isHidden = false;
            }
        }
    }

    /**
     * Gives read-only, removed and shared media their own message; every other state falls to the
     * not-available text. Returns null for MEDIA_MOUNTED.
     */
    private String getAdditionalSdCardSummaryText()
    {
        String additionalSummaryText = null;
        
        switch (getSdCardState())
        {
            case MEDIA_MOUNTED:
                break;
            case MEDIA_MOUNTED_READ_ONLY:
                additionalSummaryText = m_resources.getString(com.pelvaro.Receiver.R.string.sdCardMountedReadOnly);
                break;
            case MEDIA_REMOVED:
                additionalSummaryText = m_resources.getString(com.pelvaro.Receiver.R.string.noSdCardInstalled);
                break;
            case MEDIA_SHARED:
                additionalSummaryText = m_resources.getString(com.pelvaro.Receiver.R.string.sdCardSharedUsbStorage);
                break;
            case MEDIA_UNAVAILABLE:
            default:
                additionalSummaryText = m_resources.getString(com.pelvaro.Receiver.R.string.sdCardNotAvailable);
                break;
        }
        return additionalSummaryText;
    }
    
    /**
     * Maps Environment's state strings onto the MEDIA_* codes. States such as unmounted or
     * checking fall through to MEDIA_UNAVAILABLE.
     */
    private int getSdCardState()
    { 
        int state = MEDIA_UNAVAILABLE;
        String mediaState = Environment.getExternalStorageState();
        if (mediaState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
            state = MEDIA_MOUNTED_READ_ONLY;
        else if (mediaState.equals(Environment.MEDIA_MOUNTED))
            state = MEDIA_MOUNTED;
        else if (mediaState.equals(Environment.MEDIA_SHARED))
            state = MEDIA_SHARED;
        else if (mediaState.equals(Environment.MEDIA_REMOVED))
            state = MEDIA_REMOVED;
        
        return state;
    }

    /**
     * Each fragment's onResume calls this so the activity's helpers work on that fragment's
     * screen.
     */
    private void setFragmentPreferenceScreen(PreferenceScreen prefScreen)
    {
        m_prefScreen = prefScreen;
    }
    
    /**
     * Does nothing while m_prefScreen is null, as in the activity's first onResume on the fragment
     * path, which runs before any fragment has resumed.
     */
    private void setSharedPreferencesChangeListener()
    {
         // Set up a listener whenever a key changes            
         if (m_prefScreen != null)
             m_prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    private void removeSharedPreferencesChangeListener()
    {
        // Unset listeners
        if (m_prefScreen != null)
            m_prefScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Registers the listener before filling. On the single-screen path it then fills either only
     * the extended keys (session layout) or every group; on the fragment path each fragment's
     * onResume does the filling. Storage watching starts on both paths and stops in onPause.
     */
    @Override
    protected void onResume() 
    {
        // Set up a listener whenever a key changes            
        super.onResume();
        setSharedPreferencesChangeListener();
        
        // Show the current visual state of the preferences
        if (!usingFragments())
        {
            if (m_blaunchedFromReceiverViewActivity)
            {
                mapExtendedKeysToUI();
            }
            else
            {
                mapKeyboardPreferencesToPreferenceScreen();
                mapDisplaySettingsToUI();
                mapAudioSettingsToUI();
                mapAdvancedSettingsToUI();
                mapSSLSDKSettingsToUI();    
            }
        }        
        startWatchingExternalStorage();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only the single-screen path registers this receiver, so on the fragment path the field
        // is null and nothing is unregistered.
        if (m_rsaTokenFileBroadcastReceiver != null)
        {
            RSATokenFileBroadcastReceiver.unregisterBroadcastReciever(m_rsaTokenFileBroadcastReceiver, this);
            m_rsaTokenFileBroadcastReceiver = null;
        }
    }
    
    @Override
    protected void onPause() 
    {
        // Undoes both registrations made in onResume, so no change or media broadcast reaches this
        // activity while it is paused.
        super.onPause();
        removeSharedPreferencesChangeListener();
        stopWatchingExternalStorage();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {            
        // The changed key is looked up in m_prefScreen, so only keys on the screen now shown are
        // dispatched by widget type. The backplane is notified after every call either way.
        final Preference p = m_prefScreen.findPreference(key);
        if ((p instanceof CheckBoxPreference) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && ICSHelper.isSwitchPreference(p)))
        {
            // Two-state preferences
            if (key.equals("showExtendedKeyboard"))
            {
                m_settings.updateProfileKeyboardEnabled(getTwoStatePreferenceChecked(p));
            }           
            else if (key.equals("keepscreenOnKey"))
            {
                m_settings.setKeepDisplayOn(getTwoStatePreferenceChecked(p));
            }                       
            else if (key.equals("askBeforeExiting"))
            {
                m_settings.setAskBeforeExiting(getTwoStatePreferenceChecked(p));
            }           
            else if (key.equals("strictCertificateValidation"))
            {
                m_settings.setStrictCertificateValidationEnabled(getTwoStatePreferenceChecked(p));
            }           
            else if (key.equals("audioKey"))
            {
                updateAudioSettingForTwoStatePreference(p);
            }           
            else if (key.equals("clipboardAccess"))
            {
                updateClipboardAccessLevel(p);
            }                        
            else if (key.equals("edtAccess"))
            {
                updateEDTSetting(p);
            }                         
            else if (key.equals("localIME"))
            {
                updateImeSettings(p);
            }                         
            else if (key.equals("predictiveText"))
            {
                updatePredictiveTextSetting(p);
            }                                     
            else
                mapPreferenceUiState(key, getTwoStatePreferenceChecked(p));
        }
        else if (p instanceof ListPreference)
        {
            // List values arrive as the localized strings written by the map methods. Each update
            // helper turns its string back into a stored code and shows it as the summary. List
            // keys not named here are not stored.
            @SuppressWarnings("lint")
            ListPreference pref = (ListPreference)p;
            String val = pref.getValue();
            if (key.equals("allowSdCardAccessKey")) 
            {
                updateSdCardAccessLevel(val, pref);
            }
            else if (key.equals("sessionResolutionKey"))
            {
                updateSessionResolution(val, pref);
            }
            else if (key.equals("displayOrientationKey"))
            {
                updateOrientationSeting(val, pref);
            }
            else if (key.equals("audioRecordingSettingsKey"))
            {
                updateAudioSettingForListPreference(val, pref);
            }           
            else if (key.equals("sslsdkAccessKey"))
            {
                updateSSLSDKForListPreference(val, pref);
            }                       
        }

        // notify the client event a single pref has changed
        if (m_backPlane != null)
        {
            // Tells the backplane after every change, including keys that no branch above stored.
            m_backPlane.onPreferencesChanged();
        }
    }

    private void updateImeSettings(Preference pref)
    {
        boolean bSetting = getTwoStatePreferenceChecked(pref);
        m_settings.setLocalIME(bSetting);
    }  
    
    private void updatePredictiveTextSetting(Preference pref)
    {
        boolean bEnabled = getTwoStatePreferenceChecked(pref);
        m_settings.setPredictiveText(bEnabled);
    }
    /**
     * Checked stores code 1 and unchecked stores 0; only the list variant can store 2.
     */
    private void updateAudioSettingForTwoStatePreference(Preference pref)
    {
        int audioLevel = (getTwoStatePreferenceChecked(pref)) ? 1 : 0;
        m_settings.setAudioLevel(audioLevel);
    }

    /**
     * Matches the localized strings ignoring case. An unmatched value, the off string among them,
     * stores 0.
     */
    private void updateAudioSettingForListPreference(String val, ListPreference pref)
    {
        int setting = 0;
        
        if (m_resources.getString(com.pelvaro.Receiver.R.string.strAudioPlaybackOnly).equalsIgnoreCase(val))
            setting = 1;
        else if (m_resources.getString(com.pelvaro.Receiver.R.string.strAudioPlayBackAndRecording).equalsIgnoreCase(val))
            setting = 2;
        
        m_settings.setAudioLevel(setting);
        pref.setSummary(val);
    }  

    /**
     * Unmatched values, the default string among them, store 2, the code mapSSLSDKSettingsToUI
     * shows as default.
     */
    private void updateSSLSDKForListPreference(String val, ListPreference pref)
    {
        int setting = 2;
        if (m_resources.getString(com.pelvaro.Receiver.R.string.sslsdkTLS11).equalsIgnoreCase(val))
            setting = 4;
        else if (m_resources.getString(com.pelvaro.Receiver.R.string.sslsdkTLS12).equalsIgnoreCase(val))
            setting = 8;

        m_settings.setSSLSDKProtocol(setting);
        pref.setSummary(val);
    }

    /**
     * Unmatched values, the auto choice among them, store ORIENTATION_UNDEFINED, which
     * mapAdvancedDisplaySettingsToUI shows as auto.
     */
    private void updateOrientationSeting(String val, ListPreference p)
    {
        int setting = Configuration.ORIENTATION_UNDEFINED;
        if (m_resources.getString(com.pelvaro.Receiver.R.string.landscapeOrientation).equalsIgnoreCase(val))
            setting = Configuration.ORIENTATION_LANDSCAPE;
        else if (m_resources.getString(com.pelvaro.Receiver.R.string.portraitOrientation).equalsIgnoreCase(val))
            setting =  Configuration.ORIENTATION_PORTRAIT;
        
        m_settings.setScreenOrientationSetting(setting);
        p.setSummary(val);
    }    
    
    /**
     * Unmatched values store 0, which mapDisplaySettingsToUI shows as resolutionFromServer.
     */
    private void updateSessionResolution(String val, ListPreference p)
    {
        int setting = 0;
        if (m_resources.getString(com.pelvaro.Receiver.R.string.resolutionFitToScreen).equalsIgnoreCase(val))
            setting = 1;
        else if (m_resources.getString(com.pelvaro.Receiver.R.string.resolution_0_5X).equals(val))
            setting = 6;
        else if (m_resources.getString(com.pelvaro.Receiver.R.string.resolutionForMetroApps).equals(val))
            setting = 7;
               
        m_settings.setSessionResolution(setting);
        p.setSummary(val);
    }
    
    private void updateClipboardAccessLevel(Preference pref)
    {        
        m_settings.setClipboardAccess(getTwoStatePreferenceChecked(pref));
    }

    private void updateEDTSetting(Preference pref)
    {        
        m_settings.setEDTSetting(getTwoStatePreferenceChecked(pref));
    }

    /**
     * The level is stored only while media is mounted read/write. Otherwise the chosen value is
     * not saved, and the summary explains the media state instead.
     */
    private void updateSdCardAccessLevel(String val, ListPreference p)
    {
        int sdCardState = getSdCardState();
        if (sdCardState == MEDIA_MOUNTED)
        {
            int setting = 0;
            if (m_resources.getString(com.pelvaro.Receiver.R.string.readAccess).equalsIgnoreCase(val))
                setting = 2;
            else if (m_resources.getString(com.pelvaro.Receiver.R.string.fullAccess).equalsIgnoreCase(val)) 
                setting = 1;
            
            m_settings.setSdCardAccessLevel(setting);
            p.setSummary(val);
        }
        else
            p.setSummary(getAdditionalSdCardSummaryText());
    }
    
    private void mapPreferenceUiState(String key, boolean bChecked)
    {
        // The mask is reloaded from storage first, so the change applies to the stored value
        // rather than a stale field. For example, with stored mask 3 (strAlt and strAltTab),
        // unchecking strAltTab calls disableKey(2) and stores 1.
        m_keyboardMask = m_settings.getExtendedKeyboardMap();
            
        for (KeyStringToKeyValue keyVal : m_keyMap)
        {            
            if (keyVal.m_key.equals(key))
            {
                if (bChecked)
                    enableKey(keyVal.m_value);
                else
                    disableKey(keyVal.m_value);
                // Preference keys in m_keyMap are unique, so the first match is the only one.
                break;
            }
        }
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference p)
    {
        // Handles the three token actions by key and reports every click as handled, including
        // keys it does not act on. RSASoftToken forwards its clicks here.
        String key = p.getKey();
 
        if("rsaManageTokenKey".equals(key))
        {
            showTokenData();                                                                                                        
        }
        else if("tokenGetPasscode".equals(key))
        {
            showPasscode();                                                                                                        
        }
        else if ("tokenDelete".equals(key))
        {
            showConfirmTokenDeleteDialog(m_resources.getString(com.pelvaro.Receiver.R.string.strDeleteToken), m_resources.getString(com.pelvaro.Receiver.R.string.strDeleteTokenMsg));
        }        
        return true;
    }

    /**
     * Checks the manager again at click time, since a token may have been deleted after the screen
     * was built. Otherwise the no-token-found alert is shown.
     */
    void showPasscode()
    {
        // Only show the passcode dialog if a token is still installed
        if ((m_rsaTokenMgr != null) && m_rsaTokenMgr.isTokenInstalled())
        {
            m_rsaTokenMgr.displayGetPinDialog();
        }
        else
        {
            ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(this, com.pelvaro.Receiver.R.string.strRSAErrorTitle, com.pelvaro.Receiver.R.string.strRSANoTokenFound); 
        }
    }
    
    /**
     * Summaries are filled from the manager; with no manager they are left as they are.
     */
    private void showTokenData()
    {
        final Preference tokenSerialNumberKey = m_prefScreen.findPreference("tokenSerialNumberKey");
        final Preference tokenExpiryDateKey = m_prefScreen.findPreference("tokenExpiryDateKey");

        if(m_rsaTokenMgr != null)
        {
            if(tokenSerialNumberKey != null)
                tokenSerialNumberKey.setSummary(m_rsaTokenMgr.getSerialNumber());

            if(tokenExpiryDateKey != null)
                tokenExpiryDateKey.setSummary(m_rsaTokenMgr.getExpiryDateString());
        }
    }
    
    /**
     * After deleting, the token file refresh broadcast is sent, so each registered
     * RSATokenFileBroadcastReceiver rebuilds its manager and updates its controls. This screen is
     * updated through that broadcast, not directly here. Every caught library exception shows the
     * same delete error alert.
     */
    void deleteRSAToken()
    {
        try
        {
            if ((m_rsaTokenMgr != null) && m_rsaTokenMgr.isTokenInstalled())
            {
                m_rsaTokenMgr.deleteToken();
                RSATokenFileBroadcastReceiver.sendRSATokenFileRefreshBroadcast(this);
            }
            else
            {
                ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(this, com.pelvaro.Receiver.R.string.strRSAErrorTitle, com.pelvaro.Receiver.R.string.strRSANoTokenFound); 
            }                            
        }
        catch (DatabaseException | TokenNotFoundException | InvalidParameterException e)
        {
            ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(this, com.pelvaro.Receiver.R.string.strRSAErrorTitle, com.pelvaro.Receiver.R.string.strRSATokenDeleteError);            
        }
        catch (SecurIDLibException e)
        {
            ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(this, com.pelvaro.Receiver.R.string.strRSAErrorTitle, com.pelvaro.Receiver.R.string.strRSATokenDeleteError);            
        }
    }
        
    public void showConfirmTokenDeleteDialog(String Title, String Message)
    {            
        // Only the positive button deletes. The negative button and any other value just let the
        // dialog close.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteRSAToken();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Title);
        builder.setMessage(Message);
        builder.setPositiveButton(m_resources.getString(com.pelvaro.Receiver.R.string.yes), dialogClickListener);
        builder.setNegativeButton(m_resources.getString(com.pelvaro.Receiver.R.string.no), dialogClickListener);
        builder.show();
    }
    
    // Fragments section:
    @Override
    public void onBuildHeaders(List<Header> target) 
    {
        // This runs inside super.onCreate, before onCreate reads PROFILE_ID_KEY, so the intent
        // state is read here as well.
        if (getIntent().hasExtra(PROFILE_ID_KEY))
            initializeStateFromIntent(getIntent());

        // One bundle instance serves as the arguments of every header.
        final Bundle currentState = createBundleFromState();

        // The session layout offers only the extended key header.
        if (m_blaunchedFromReceiverViewActivity)
        {
            Header keyboardOptions = new Header();
            keyboardOptions.fragment = FRAGMENT_EXTENDED_KEY_SETTINGS;
            keyboardOptions.titleRes = com.pelvaro.Receiver.R.string.extendedKeyTitle;          
            keyboardOptions.fragmentArguments = currentState;
            target.add(keyboardOptions);                    
        }
        else
        {

            Header displayOptions = new Header();
            displayOptions.fragment = FRAGMENT_DISPLAY_OPTIONS;
            displayOptions.titleRes = com.pelvaro.Receiver.R.string.displaySettingsPreference;
            displayOptions.fragmentArguments = currentState;
            target.add(displayOptions);

            Header keyboardOptions = new Header();
            keyboardOptions.fragment = FRAGMENT_KEYBOARD;
            keyboardOptions.titleRes = com.pelvaro.Receiver.R.string.keyboardSettingsPreference;
            keyboardOptions.fragmentArguments = currentState;
            target.add(keyboardOptions);

            Header audioOptions = new Header();
            audioOptions.fragment = FRAGMENT_AUDIO_OPTIONS;
            audioOptions.titleRes = com.pelvaro.Receiver.R.string.audioSettingsPreference;
            audioOptions.fragmentArguments = currentState;
            target.add(audioOptions);

            Header advancedOptions = new Header();
            advancedOptions.fragment = FRAGMENT_ADVANCED_OPTIONS;
            advancedOptions.titleRes = com.pelvaro.Receiver.R.string.advancedSettingsPreference;
            advancedOptions.fragmentArguments = currentState;
            target.add(advancedOptions);

            Header sslsdkOptions = new Header();
            sslsdkOptions.fragment = FRAGMENT_SSLSDKOPTIONS;
            sslsdkOptions.titleRes = com.pelvaro.Receiver.R.string.sslsdkSettingsPreference;
            sslsdkOptions.fragmentArguments = currentState;
            target.add(sslsdkOptions);

            // The token header is listed only while a token is installed. onCreate and
            // RSASoftToken.onAddToken call invalidateHeaders so this check runs again.
            if ((m_rsaTokenMgr != null) && m_rsaTokenMgr.isTokenInstalled())
            {
                Header rsatoken = new Header();
                rsatoken.fragment = FRAGMENT_RSASOFT_TOKEN;
                rsatoken.titleRes = com.pelvaro.Receiver.R.string.strManageToken;
                rsatoken.fragmentArguments = currentState;
                target.add(rsatoken);
            }

            Header about = new Header();
            about.fragment = FRAGMENT_ABOUT;
            about.titleRes = com.pelvaro.Receiver.R.string.aboutPreferenceTitle;
            about.fragmentArguments = currentState;
            target.add(about);
        }
    }

    /**
     * From API 19 the platform calls this before creating a header's fragment and throws for any
     * name that returns false. Only the eight FRAGMENT_* class names pass.
     */
    @Override
    protected boolean isValidFragment (String fragmentName)
    {
        return fragmentName.equals(FRAGMENT_ABOUT) 
        || fragmentName.equals(FRAGMENT_ADVANCED_OPTIONS) || fragmentName.equals(FRAGMENT_AUDIO_OPTIONS)
        || fragmentName.equals(FRAGMENT_DISPLAY_OPTIONS) || fragmentName.equals(FRAGMENT_EXTENDED_KEY_SETTINGS)
        || fragmentName.equals(FRAGMENT_KEYBOARD) || fragmentName.equals(FRAGMENT_RSASOFT_TOKEN) || fragmentName.equals(FRAGMENT_SSLSDKOPTIONS);
    }
 
    /**
     * The nested groups share one pattern. onAttach keeps the host, which must be a
     * PreferencesActivity or the cast fails. onCreate inflates the group's XML. onResume restores
     * state from the header arguments, points the activity at this screen, registers the listener
     * and fills the values. onPause unregisters the listener.
     */
    public static class SSLSDKOptions extends PreferenceFragment
    {
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity)activity;
        }
        
        @Override
        public void onCreate(final Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_sslsdk);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            // The screen must be set before the listener is registered and the values mapped,
            // since both steps use m_prefScreen.
            m_prefsActivity.initializeStateFromBundle(getArguments());
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
            m_prefsActivity.mapSSLSDKSettingsToUI();
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }
    
    /**
     * Returns null, after logging which exception occurred, when the token library throws while
     * building the manager. Callers treat null as no token installed.
     */
    private static RSATokenManager createRSATokenManager(Context c)
    {
        RSATokenManager rsaTokenManager = null;
        
        try
        {
            rsaTokenManager = new RSATokenManager(c);
        } 
        catch (InvalidParameterException e)
        {
            Log.e("RSAError", "InvalidParameterException: Cannot create RSA token manager");
        } 
        catch (SecurIDLibException e)
        {
            Log.e("RSAError", "SecurIDLibException: Cannot create RSA token manager");
        }
        
        return rsaTokenManager;
    }
        
    /**
     * Besides the shared pattern, this fragment listens for token file broadcasts while resumed
     * and enables or disables its controls when a token is added or deleted elsewhere.
     */
    public static class RSASoftToken extends PreferenceFragment
    {
        private PreferencesActivity m_prefsActivity;
        private RSATokenFileBroadcastReceiver rsaTokenChangeReceiver;
        
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity)activity;
        }
        
        @Override
        public void onCreate(final Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_tokenmanagement);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            m_prefsActivity.initializeStateFromBundle(getArguments());
            // The installed state is read before the screen is swapped in.
            // updateRSATokenScreenControls then fills the summaries and sets the four controls'
            // enabled state from it.
            boolean tokenInstalled = (m_prefsActivity.m_rsaTokenMgr != null) && m_prefsActivity.m_rsaTokenMgr.isTokenInstalled();
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();  
            m_prefsActivity.updateRSATokenScreenControls(tokenInstalled);

            // Update the controls when the token is added or deleted from outside this screen.
            rsaTokenChangeReceiver = new RSATokenFileBroadcastReceiver(new IRefreshRSASoftoken()
            {
                @Override
                public void refreshRSASoftoken()
                {
                    // Replaces the activity's shared manager, so later passcode and delete clicks
                    // use the refreshed one.
                    m_prefsActivity.m_rsaTokenMgr = createRSATokenManager(m_prefsActivity);
                    if ((m_prefsActivity.m_rsaTokenMgr != null) && m_prefsActivity.m_rsaTokenMgr.isTokenInstalled())
                        onAddToken();                         
                    else
                        onDeleteToken();
                }
            }
            );
            
            RSATokenFileBroadcastReceiver.registerBroadcastReciever(rsaTokenChangeReceiver, m_prefsActivity);
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
            // Each onResume creates and registers a new receiver, so each pause must unregister it
            // and drop the reference.
            if (rsaTokenChangeReceiver != null)
            {
                RSATokenFileBroadcastReceiver.unregisterBroadcastReciever(rsaTokenChangeReceiver, m_prefsActivity);
                rsaTokenChangeReceiver = null;
            }
        }

        /**
         * Rebuilds the headers so the token header stays listed. Then it fills the summaries from
         * this fragment's own screen and enables all four controls.
         */
        private void onAddToken()
        {
            m_prefsActivity.invalidateHeaders();
            
            final Preference tokenSerialNumberKey = findPreference("tokenSerialNumberKey");
            final Preference tokenExpiryDateKey = findPreference("tokenExpiryDateKey");

            if(m_prefsActivity.m_rsaTokenMgr != null)
            {
                if(tokenSerialNumberKey != null)
                    tokenSerialNumberKey.setSummary(m_prefsActivity.m_rsaTokenMgr.getSerialNumber());

                if(tokenExpiryDateKey != null)
                    tokenExpiryDateKey.setSummary(m_prefsActivity.m_rsaTokenMgr.getExpiryDateString());                
            }

            findPreference("tokenSerialNumberKey").setEnabled(true);
            findPreference("tokenExpiryDateKey").setEnabled(true);
            findPreference("tokenGetPasscode").setEnabled(true);
            findPreference("tokenDelete").setEnabled(true);                                        
        }
        
        /**
         * Disables the four controls but leaves the summaries showing the last token's data.
         */
        private void onDeleteToken()
        {
            findPreference("tokenSerialNumberKey").setEnabled(false);
            findPreference("tokenExpiryDateKey").setEnabled(false);
            findPreference("tokenGetPasscode").setEnabled(false);
            findPreference("tokenDelete").setEnabled(false);                                                                
        } 
        
        @Override
        public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference)
        {
            return m_prefsActivity.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }
    
    /**
     * On phones this fragment is also started directly by onPreferenceStartFragment. Its onResume
     * maps only the key switches, and toggling one reaches mapPreferenceUiState through the
     * activity's listener.
     */
    public static class ExtendedKeySettings extends PreferenceFragment
    {
        private PreferencesActivity m_prefsActivity;
        
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity)activity;
        }
        
        @Override
        public void onCreate(final Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_extendedkeysettings);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            m_prefsActivity.initializeStateFromBundle(getArguments());
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();  
            m_prefsActivity.mapExtendedKeysToUI();
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }

    /**
     * mapKeyboardSettingsToUI expects showExtendedKeyboard, predictiveText and localIME on this
     * screen.
     */
    public static class Keyboard extends PreferenceFragment
    {
        private PreferencesActivity m_prefsActivity;
        
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity)activity;
        }
        
        @Override
        public void onCreate(final Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_keyboard);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            m_prefsActivity.initializeStateFromBundle(getArguments());
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();  
            m_prefsActivity.mapKeyboardSettingsToUI();
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }
    
    public static class AudioOptions extends PreferenceFragment
    {
        private PreferencesActivity m_prefsActivity;
        
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity)activity;
        }
        
        @Override
        public void onCreate(final Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_audiooptions);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            m_prefsActivity.initializeStateFromBundle(getArguments());
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();  
            // The XML holds both audio entries. mapAudioSettingsToUI touches only the one matching
            // recording support, so it can run before the other entry is removed below.
            m_prefsActivity.mapAudioSettingsToUI();

            // Show only the audio preference that matches the recording support.
            if (m_prefsActivity.m_bAudioRecordingSupported)
            {
                final Preference audioPreference = findPreference("audioKey");
                if (audioPreference != null)
                    getPreferenceScreen().removePreference(findPreference("audioKey"));
            }
            else
            {
                final Preference audioPreference = findPreference("audioRecordingSettingsKey");
                if (audioPreference != null)
                    getPreferenceScreen().removePreference(findPreference("audioRecordingSettingsKey"));
            }
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }
    
    /**
     * mapAdvancedSettingsToUI expects the SD card, ask-before-exiting, clipboard, display and
     * certificate keys on this screen. While this screen is current, the activity's storage
     * receiver also re-maps the SD card entry.
     */
    public static class AdvancedOptions extends PreferenceFragment
    {
        private PreferencesActivity m_prefsActivity;
        
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity)activity;
        }
        
        @Override
        public void onCreate(final Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_advancedoptions);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            m_prefsActivity.initializeStateFromBundle(getArguments());
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();  
            m_prefsActivity.mapAdvancedSettingsToUI();
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }
    
    /**
     * mapDisplaySettingsToUI expects sessionResolutionKey on this screen.
     */
    public static class DisplayOptions extends PreferenceFragment
    {
        private PreferencesActivity m_prefsActivity;
        
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity)activity;
        }
        
        @Override
        public void onCreate(final Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_displayoptions);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            m_prefsActivity.initializeStateFromBundle(getArguments());
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();  
            m_prefsActivity.mapDisplaySettingsToUI();
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }

    /**
     * Shows the string for resId as a long toast.
     */
    public void displayToastMsg(final int resId)
    {
        final String msg = getResources().getString(resId);
        final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Shows a custom view instead of preferences, so getPreferenceScreen() may be null while it is
     * resumed. The activity's m_prefScreen is then null, and its listener registration is skipped.
     */
    public static class About extends PreferenceFragment
    {
        private PreferencesActivity m_prefsActivity;
        
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity)activity;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) 
        {
            // A RuntimeException from the base class setup is dropped, so the fragment goes on to
            // resume with its custom view.
            try
            {
                super.onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e)
            {
                // Deliberately ignored
            }
        }
        
        @Override
        public void onResume() 
        {
            super.onResume();
            m_prefsActivity.initializeStateFromBundle(getArguments());
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();  
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflated with a null parent, so the view gets no layout parameters from container.
            final View v = inflater.inflate(com.pelvaro.vpn.pool.R.layout.hello, null);
            
            final TextView tv = (TextView)v.findViewById(R.id.aboutCrText);
            
            if (tv != null)
            {
                tv.setText(AboutDialogPreference.getFormatedCrForAndroidWithVersion(getActivity()));
                
                // A count of zero or less leaves the text without a click handler.
                final int clicksToKill = ReceiverConfigManager.getConfig().getCrashTestClickCount();
                if (clicksToKill > 0)
                {
                    tv.setOnClickListener(new View.OnClickListener()
                    {
                        // Per-listener state. m_firstClickTime starts at 0, so the first tap
                        // always opens a new window.
                        private final long m_clickTimeout = ReceiverConfigManager.getConfig().getCrashTestClickPeriodMilliseconds();
                        private int m_clickCount = 1;
                        private long m_firstClickTime = 0;

                        @Override
                        public void onClick(View v)
                        {
                            final long timeMillis = System.currentTimeMillis();
                            // A tap later than the period after the window's first tap starts a
                            // new window with count 1.
                            if ((timeMillis - m_firstClickTime) > this.m_clickTimeout)
                            {
                                this.m_firstClickTime = timeMillis;
                                this.m_clickCount = 1;
                            }
                            // The comparison uses the count before this tap is added. With
                            // clicksToKill 3 and every tap inside the period, the first two taps
                            // compare 1 and 2, and the third compares 3 and throws from the click
                            // handler.
                            if (this.m_clickCount++ >= clicksToKill)
                                throw new RuntimeException("Crashlytics Test Crash");
                        }
                    });
                }
            }
            
            final TextView copyRightTv = (TextView)v.findViewById(R.id.copyRightDesc);
            if (copyRightTv != null)
                copyRightTv.setText(com.pelvaro.Receiver.R.string.copyRightDesc);
            
            final TextView copyRightLink = (TextView)v.findViewById(R.id.copyRightLink);
            // LinkMovementMethod makes the links in this text respond to taps.
            copyRightLink.setMovementMethod(LinkMovementMethod.getInstance());
            
            return v;
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            // No preference screen backs this fragment, so the unregister finds a null
            // m_prefScreen and does nothing unless another screen is still set.
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }
}
