package com.pelvaro.client.pasdk.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import java.util.List;

/**
 * Stores the "hand free" switch state and the selected entry of the auto launch list.
 */
public class BeaconPreference extends DialogPreference {

    /**
     * Read and written through the default shared preferences, so the same keys are visible to
     * RssiSeekBars and ScannerActivity.
     */
    private SharedPreferences sharedPreferences;

    private List entries;

    private String preferenceKey;

    public BeaconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i("BeaconRanger", "BeaconPreference.BeaconPreference().in");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Appends the hashCode of the method argument to the constant string "prefResKeyPrefix_".
     * @param preferenceKey : the argument receiving
     * @return returns the resulting preference key.
     */
    public static String buildPreferenceKey(String preferenceKey) {
        // Keys on the hashCode of the name, so two names with equal hash codes share one stored
        // selection; ScannerActivity builds the same key to read and write the chosen store.
        return "prefResKeyPrefix_" + preferenceKey.hashCode();
    }

    /**
     * true if the "hand free" switch is checked, false otherwise
     * @return true or false.
     */
    public boolean isHandFreeEnabled() {
        return sharedPreferences.getBoolean("enableHandFree", false);
    }

    /**
     * getter function
     * @return returns the AutoLaunchList
     */
    public List getEntries() {
        return entries;
    }

    /**
     * getter function
     * @return returns the selected index of the spinner Autolaunch list
     */
    public int getSelectedIndex() {
        // Requires setEntries to have run with a non-empty list: entries.get(0) is the default.
        // Returns -1 when the stored string is no longer in the list.
        return entries.indexOf(sharedPreferences.getString(preferenceKey, (String) entries.get(0)));
    }

    /**
     * Calls the parent method
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    /**
     * Saves the status of the device -- "hand free" -- true, when checked, else false
     */
    public void setHandFreeEnabled(boolean checked) {
        sharedPreferences.edit().putBoolean("enableHandFree", checked).apply();
    }

    /**
     * Updates the list of Autolaunches and the preference key used for the selection
     * @param appList name from which the preference key is built
     * @param entries list of autolaunches
     */
    public void setEntries(String appList, List entries) {
        // The selection is kept per list name, so switching lists reads a different stored entry.
        preferenceKey = buildPreferenceKey(appList);
        this.entries = entries;
    }

    /**
     * Stores the entry text rather than the index, so the choice survives reordering of the list.
     * An index outside the list throws.
     */
    public void saveSelectedIndex(int selectedIndex) {
        // Skips saving for a null or empty list, because there is no entry to store.
        if (entries != null && entries.size() != 0) {
            sharedPreferences.edit().putString(preferenceKey, (String) entries.get(selectedIndex)).apply();
        }
    }
}
