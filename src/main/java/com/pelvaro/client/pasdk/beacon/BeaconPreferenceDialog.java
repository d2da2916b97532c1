/*
 * Shows a preference dialog with an auto launch spinner, a "hand free" switch and the RSSI seek
 * bars. The views are filled from the BeaconPreference when the dialog is bound, and their state
 * is written back only when the positive button is pressed. onCreateDialogView inflates the
 * layout, and onBindDialogView reads the preference into the views and keeps references to them in
 * the three fields. saveSettings then copies the view state into preferences and into
 * BeaconRanger. The negative button and onDialogClosed persist nothing.
 */
package com.pelvaro.client.pasdk.beacon;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.resources4.LayoutIds;
import app.resources4.StringIds;
import app.resources4.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog of the beacon preference.
 * The users are allowed to change the AutoLaunch entry, the "hand free" switch and the RSSI settings here.
 */
public class BeaconPreferenceDialog extends PreferenceDialogFragmentCompat {

    private Switch handFreeSwitch;

    private Spinner spinner;

    private RssiSeekBars rssiSeekBars;

    /**
     * The argument name "key" is the one PreferenceDialogFragmentCompat reads to look up the
     * preference that getPreference() later returns.
     */
    public BeaconPreferenceDialog(BeaconPreference preference) {
        Bundle bundle = new Bundle();
        bundle.putString("key", preference.getKey());
        setArguments(bundle);
    }

    /**
     * Needs onBindDialogView to have run first, because it reads the three view fields that method
     * assigns.
     */
    private void saveSettings() {
        BeaconPreference preference = (BeaconPreference) getPreference();

        preference.setHandFreeEnabled(handFreeSwitch.isChecked());
        // Nothing is stored while the entry list is empty, so the "no devices" placeholder row at
        // position 0 is never saved as a selection.
        preference.saveSelectedIndex(spinner.getSelectedItemPosition());
        rssiSeekBars.saveThresholds();

        // BeaconRanger gets the same switch state that was just written to preferences, so both
        // stay in agreement.
        BeaconRanger.setAutoLaunchEnabled(handFreeSwitch.isChecked());

        Log.i("BeaconRangerDialog", "BeaconPreference.dialog.onClose");
    }

    @Override
    protected View onCreateDialogView(Context context) {
        Log.i("BeaconRangerDialog", "BeaconPreference.onCreateDialogView().in");
        return ((LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(LayoutIds.beaconPreferenceDialog, null, false);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The positive button is the only route to saveSettings.
        builder.setPositiveButton(StringIds.stringPositive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveSettings();
            }
        });
        // A null listener means the negative button just dismisses the dialog.
        builder.setNegativeButton(StringIds.stringNegative, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        BeaconPreference preference = (BeaconPreference) getPreference();

        List autoLaunchList = preference.getEntries();
        spinner = (Spinner) view.findViewById(ViewIds.autoLaunchSpinner);
        rssiSeekBars = (RssiSeekBars) view.findViewById(ViewIds.rssiSeekBars);

        // There are three cases: a null list hides the spinner, a non-empty list fills it, and an
        // empty list shows a single placeholder row.
        if (autoLaunchList == null) {
            spinner.setVisibility(View.GONE);
        } else if (autoLaunchList.size() != 0) {
            spinner.setEnabled(true);
            ArrayAdapter adapter = new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, autoLaunchList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // getSelectedIndex returns -1 when the stored entry is no longer in the list. For
            // example, if "B" is stored and the list is ["A","C"], the result is -1, and the first
            // row is selected instead.
            int selectedIndex = preference.getSelectedIndex();
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }

            spinner.setSelection(selectedIndex);
        } else {
            List<String> noDevices = new ArrayList();
            noDevices.add(requireContext().getString(StringIds.stringNoDevices));
            spinner.setAdapter(new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, noDevices));
        }
        handFreeSwitch = (Switch) view.findViewById(ViewIds.handFreeSwitch);
        // The null check allows the layout to omit the switch.
        if (handFreeSwitch != null) {
            handFreeSwitch.setChecked(preference.isHandFreeEnabled());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

    }
}
