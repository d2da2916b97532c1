/*
 * Starts the preferences activity, takes the settings fragment in its content frame and clicks the
 * advanced settings preference in code. The content frame must then hold the advanced fragment,
 * including its clientName preference.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resources.R;

/**
 * The settings screen's Advanced settings entry opens the advanced screen, with the options that it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedPreferenceFragmentTest {

    @Test
    public void advancedEntryOpensTheAdvancedScreen() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Idling runs the fragment work posted during setup, so the content frame already holds
        // the settings fragment when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = activity.getSupportFragmentManager();
        PreferencesFragment settings = (PreferencesFragment) fragments.findFragmentById(R.id.contentFrame);

        settings.onPreferenceTreeClick(settings.findPreference("advancedSettingsKey"));
        // Any transaction the click queued is run now, and the idle that follows runs posted work,
        // so findFragmentById sees the replacement.
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = fragments.findFragmentById(R.id.contentFrame);
        assertTrue(shown instanceof AdvancedPreferenceFragment);
        // Finding clientName shows that the advanced screen has loaded its own preferences, not
        // only been attached.
        assertNotNull(((AdvancedPreferenceFragment) shown).findPreference("clientName"));
    }
}
