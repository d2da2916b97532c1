/*
 * Adds a PreferencesFragment on first creation and listens to the preferences store for keys to
 * disable. Those keys reach the main thread through the shared Handler and are applied to the
 * PreferenceScreen registered through setPreferenceScreen. They are applied both when keys arrive
 * and when a screen is set, so either may come first. The static keyMapChanged flag is cleared in
 * onCreate and set through notifyKeyMapChanged, and it decides in finish whether the extended
 * keyboard map is returned as the result.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.ui.fragments.preferences.PreferencesFragment;

import java.util.Collections;
import java.util.Set;

import app.factory.ComponentFactory;
import resources.R;

/**
 * The settings screen: hosts the preference fragments, greys out the settings that the
 * configuration service does not let the user override, and, when opened from a session, hands the
 * extended keyboard's keys back to it.
 */
public class PreferencesActivity extends BaseActivity {

    /**
     * Static, so it can be set without a reference to the activity; every instance shares it,
     * which is why onCreate clears it.
     */
    private static boolean keyMapChanged;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreferenceScreen preferenceScreen;
    private Set<String> disabledKeys = Collections.emptySet();

    public static void notifyKeyMapChanged(boolean changed) {
        keyMapChanged = changed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared first so a change flagged during an earlier visit is not reported by this one.
        keyMapChanged = false;
        observeDisabledPreferenceKeys();
        // On recreation the fragment manager restores the existing fragment, so it is only added
        // here on first creation.
        if (savedInstanceState == null) {
            // The extras are copied so the added argument leaves the activity's own intent
            // unchanged.
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            // A value given by the caller wins; otherwise it defaults to whether the launch came
            // from a session key.
            if (!args.containsKey("launchedFromReceiverActivity")) {
                args.putBoolean("launchedFromReceiverActivity", isDisplaySettingsLaunch());
            }
            PreferencesFragment fragment = new PreferencesFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /** Opened from a session's keyboard toolbar: the screen shows the display settings. */
    public boolean isDisplaySettingsLaunch() {
        return getIntent().getBooleanExtra("launchedFromSessionKey", false);
    }

    /** False when the configuration service manages the SD card access. */
    public boolean isSdCardAccessAllowed() {
        return !getSharedPreferences("HDX", Context.MODE_PRIVATE).getBoolean("useConfigServiceSdCardAccess", false);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        preferenceScreen = screen;
        applyDisabledKeys();
    }

    public void observeDisabledPreferenceKeys() {
        ComponentFactory.createPreferencesStore().observePreferences(keys -> handler.post(() -> {
            // The latest set replaces the previous one rather than being merged with it.
            disabledKeys = (Set<String>) keys;
            applyDisabledKeys();
        }));
    }

    /**
     * Keys with no preference on the current screen are skipped; this method only disables and
     * never turns a preference back on.
     */
    private void applyDisabledKeys() {
        if (preferenceScreen == null) {
            return;
        }
        for (String key : disabledKeys) {
            Preference preference = preferenceScreen.findPreference(key);
            if (preference != null) {
                preference.setEnabled(false);
            }
        }
    }

    public void setToolbarTitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    public void showDialogNotification(String message, String title) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void finish() {
        if (keyMapChanged) {
            // Read at finish time, so the result carries the map as a long, as it is stored at
            // that moment.
            long keys = ComponentFactory.createPreferencesStore().getLongSetting(PreferencesContract.SettingType.ExtendedKeyboardMap);
            setResult(RESULT_OK, new Intent().putExtra("IntentKeyExtendedKeyboardKeys", keys));
        }
        super.finish();
    }
}
