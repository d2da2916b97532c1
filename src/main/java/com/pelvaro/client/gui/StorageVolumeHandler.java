/*
 * Collects storage volumes and, on Android 7 (API 24) and later, starts a volume access request
 * for each one from the given activity, so results return to that activity's onActivityResult with
 * request code 7000.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.storage.StorageVolume;

import java.util.ArrayList;

public class StorageVolumeHandler {

    private static String TAG = "StorageVolumeHandler";

    private ArrayList<StorageVolume> storageVolumes = new ArrayList<>();

    public static StorageVolumeHandler getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final StorageVolumeHandler INSTANCE = new StorageVolumeHandler();
    }

    public void setStorageVolumes(StorageVolume storageVolume) {
        // Appends without a duplicate check, and nothing here removes entries, so every later
        // prompt walks all volumes added so far.
        storageVolumes.add(storageVolume);
    }

    public synchronized void promptForWritePermission(Activity context) {

        for (StorageVolume volume : storageVolumes) {
            // Android 7 +
            if (Build.VERSION.SDK_INT >= 24) {

                // Create the access intent from the storage volume
                Intent intent = volume.createAccessIntent(null);
                if (intent != null) {
                    context.startActivityForResult(intent, 7000);
                }
            }
        }
    }
}
