/*
 * Runs a barcode capture screen, built on the journeyapps CaptureManager and DecoratedBarcodeView,
 * that can be swapped for a hub list refreshed every three seconds. When a callback is registered
 * in CallbackHolder, its status supplies an app name and store list; these drive a store label and
 * a selection dialog. That dialog saves the choice under the same key BeaconPreference builds. A
 * long press on a hub adds or removes it from the favorites set saved under "favorite_hub". The
 * scan and stop buttons switch between capture and hub list, pausing and resuming the camera and
 * starting or cancelling the timer. The settings button, visible only in hub mode, edits RSSI
 * thresholds through RssiSeekBars.
 */
package com.pelvaro.client.pasdk.beacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.resources4.LayoutIds;
import app.resources4.StringIds;
import app.resources4.ViewIds;
import app.scan.BeaconListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ScannerActivity extends Activity {

    private DecoratedBarcodeView barcodeView;

    private CaptureManager captureManager;

    /**
     * BeaconListAdapter receives this same list, so the entries populateList puts in it are what
     * the list view shows.
     */
    private List hubs = new ArrayList();

    private SharedPreferences preferences;

    /**
     * Null until the first scan click, which creates a new timer on each press; it is cancelled by
     * the stop button and in onDestroy.
     */
    private Timer hubScanTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.scannerActivity);

        final LinearLayout linearLayout =
                (LinearLayout) findViewById(ViewIds.rootLayout);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        final TextView storeViewLabel = (TextView) findViewById(ViewIds.storeLabel);

        final ImageButton storeButton = (ImageButton) findViewById(ViewIds.storeButton);

        // Without a registered callback there is no store data, and the label and button are made
        // non-clickable.
        if (CallbackHolder.getCallback() != null) {

            // The status pair carries the store names in second and the app name in first.
            final List<String> stores = (List<String>) CallbackHolder.getCallback().getStatus().second;
            final String appName = (String) CallbackHolder.getCallback().getStatus().first;
            // A null or "No_Store" app name, or a missing or empty store list, leaves the selector
            // disabled with the no-devices text.
            if (appName == null || appName.equals("No_Store") || stores == null || stores.isEmpty()) {
                storeViewLabel.setText(StringIds.stringNoDevices);
                storeViewLabel.setClickable(false);
                storeButton.setClickable(false);
            } else {
                storeViewLabel.setClickable(true);
                storeButton.setClickable(true);

                // The key is built from the app name exactly as BeaconPreference.setEntries builds
                // it, so a store picked here is the one the preference spinner shows, and the
                // reverse. When nothing is saved, the first store is used.
                String selected = preferences.getString(BeaconPreference.buildPreferenceKey(appName), stores.get(0));
                storeViewLabel.setText(selected);

                AlertDialog.Builder builder = new AlertDialog.Builder(ScannerActivity.this);
                View dailogView = getLayoutInflater().inflate(LayoutIds.storeSelectDialog, linearLayout,
                        false);
                builder.setView(dailogView);
                builder.setTitle(StringIds.stringSelectTitle);
                final ListView listView = (ListView) dailogView.findViewById(ViewIds.storeList);
                listView.setAdapter(new ArrayAdapter(this,
                        android.R.layout.simple_list_item_single_choice,
                        stores));
                listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

                // If the saved store is missing from the list, indexOf gives -1 and the first row
                // is checked instead.
                int index = stores.indexOf(selected);
                listView.setItemChecked(index != -1 ? index : 0, true);
                builder.setNegativeButton(StringIds.stringNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(StringIds.stringPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checked row index picks the store name that is saved and shown on
                        // the label.
                        preferences.edit().putString(BeaconPreference.buildPreferenceKey(appName),
                                (String) stores.get(listView.getCheckedItemPosition())).apply();
                        dialog.dismiss();
                        storeViewLabel.setText(stores.get(listView.getCheckedItemPosition()));
                    }
                });

                // The dialog is created once and reused each time the label or the button is
                // clicked.
                final AlertDialog dialog =
                        builder.create();
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.show();
                    }
                };

                storeViewLabel.setOnClickListener(listener);
                storeButton.setOnClickListener(listener);
            }
        } else {
            storeViewLabel.setClickable(false);
            storeButton.setClickable(false);
            storeViewLabel.setText(StringIds.stringNoDevices);
        }

        barcodeView = (DecoratedBarcodeView) findViewById(
                ViewIds.barcodeView);

        final ListView hubsList =
                (ListView) findViewById(ViewIds.hubsList);

        final Activity activity = this;
        final BeaconListAdapter hubAdapter =
                new BeaconListAdapter(this,
                        LayoutIds.hubListItem, hubs);
        hubsList.setAdapter(hubAdapter);

        hubsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View itemView, int position, long id) {
                final HubItem hub = (HubItem) hubs.get(position);
                // Names are added to or removed from the returned set, and that set is then
                // written under "favorite_hub".
                final Set<String> favorites = BeaconList.getFavoriteHubs();
                final boolean containsFav = favorites.contains((hub).getFriendlyName());
                String msg = null;
                String title = null;
                // Whether the hub is already a favorite selects both the message and the title,
                // asking either to add or to remove it.
                if (!containsFav) {
                    msg = String.format(activity.getString(StringIds.stringAddFavoriteMessage), ((HubItem) hub).getFriendlyName());
                } else {
                    msg = String.format(activity.getString(StringIds.stringRemoveFavoriteMessage), ((HubItem) hub).getFriendlyName());
                }

                if (containsFav) {
                    title = activity.getString(StringIds.stringRemoveFavoriteTitle);
                } else {
                    title = activity.getString(StringIds.stringAddFavoriteTitle);
                }

                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                final TextView favoriteCheckBox = (TextView) itemView.findViewById(ViewIds.favoriteMark);
                                // The mark turns black on removal and blue on addition.
                                // notifyDataSetChanged then rebinds the rows.
                                if (containsFav) {
                                    favoriteCheckBox.setTextColor(Color.BLACK);
                                    favorites.remove(hub.getFriendlyName());
                                    preferences.edit().putStringSet("favorite_hub", favorites).apply();
                                } else {
                                    favoriteCheckBox.setTextColor(Color.BLUE);
                                    favorites.add(hub.getFriendlyName());
                                    preferences.edit().putStringSet("favorite_hub", favorites).apply();
                                }
                                hubAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        final Button scanHubsButton = (Button)
                findViewById(ViewIds.scanHubsButton);

        final Button stopScanButton =
                (Button) findViewById(ViewIds.stopScanButton);

        final ImageButton settingsButton =
                (ImageButton) findViewById(ViewIds.settingsButton);

        // Settings stay hidden in camera mode and appear only while the hub list is shown.
        settingsButton.setVisibility(View.GONE);

        captureManager =
                new CaptureManager(this, barcodeView);
        // Reads the scan options from the intent and any saved state, then starts decoding.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        scanHubsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is paused before the hub list replaces the barcode view, and one scan
                // runs immediately.
                captureManager.onPause();
                // scan the hubs once
                BeaconList.populateList(hubs, hubAdapter);
                Log.i("BeaconRanger", "hubsList size=" + hubs.size());

                // scan the hubs every 3 seconds
                hubScanTimer = new Timer();
                // The timer first fires after a 3000 ms delay and then every 3000 ms. TimerTask
                // runs on the timer's own thread, so the repopulation is posted to the UI thread
                // because it changes the adapter.
                hubScanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BeaconList.populateList(hubs, hubAdapter);
                            }
                        });
                    }
                }, 3000, 3000);

                // show list of hubs
                barcodeView.setVisibility(View.GONE);
                hubsList.setVisibility(View.VISIBLE);

                // toggle the buttons
                scanHubsButton.setVisibility(View.GONE);
                stopScanButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
            }
        });

        stopScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop the periodic hub scan
                if (hubScanTimer != null) {
                    // A cancelled Timer cannot be reused, which is why each scan click creates a
                    // new one.
                    hubScanTimer.cancel();
                }

                // show bar code scanner view again
                barcodeView.setVisibility(View.VISIBLE);
                hubsList.setVisibility(View.GONE);

                // toggle the buttons
                scanHubsButton.setVisibility(View.VISIBLE);
                stopScanButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);

                // Resumes the camera that the scan click paused.
                captureManager.onResume();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh RssiSeekBars that reloads the saved thresholds. OK
                // saves them, and Cancel discards the edits.
                final RssiSeekBars bars = new RssiSeekBars(activity);
                new AlertDialog.Builder(activity)
                        .setView(bars)
                        .setPositiveButton(StringIds.stringPositive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                bars.saveThresholds();
                            }
                        })
                        .setNegativeButton(StringIds.stringNegative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();

        // Cancelling here stops the periodic task from updating the adapter after the activity is
        // gone.
        if (hubScanTimer != null) {
            hubScanTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first, and the activity handles it only if the view does
        // not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released or resumed in step with the activity lifecycle.
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the capture manager keep its state across recreation, which it reads back through
        // initializeFromIntent.
        captureManager.onSaveInstanceState(outState);
    }
}
