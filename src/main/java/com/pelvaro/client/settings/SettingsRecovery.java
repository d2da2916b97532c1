/*
 * Copies legacy settings from the profile database into preferences once. RecoverPreviousSettings
 * checks the "HDX" preferences for the enableExtendedKeyboard key and does nothing if the key is
 * present. Otherwise it reads the first row of the database's settings cursor, and copyDataFromDB
 * writes each column through a WriteSettings setter; with no row, only the extended keyboard is
 * turned on. Both paths write enableExtendedKeyboard, the key name the guard tests.
 */
package com.pelvaro.client.settings;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelvaro.client.profilemanager.ProfileDatabase;

/**
 * Recovers user settings from the old profile database into shared
 * preferences.
 * <p/>
 * <p/>
 * I. Recovery is enclosed by a test on the new keyboard settings key.
 * II. We test for existence of one new shared prefs key.
 * III. If present, we skip this.
 * IV. If not present, we read the db, copy data to shared prefs.
 *
 */
public class SettingsRecovery
{
    private static final String TAG = "SettingsRecovery";

    private static void log(final String message) {
        Log.w(TAG, message);
    }

    public static void RecoverPreviousSettings(Context context) {
        if (!context.getSharedPreferences("HDX", 4).contains("enableExtendedKeyboard")) {
            ProfileDatabase oldSettings = ProfileDatabase.obtainProfileDatabase(context);

            Cursor settingsCurs = oldSettings.getSettingsCursor();

            if (settingsCurs.moveToFirst()) {
                copyDataFromDB(settingsCurs, context);
            }
            else {
                // With an empty settings table, the keyboard default of true is the only value
                // written.
                WriteSettings newSettings = new WriteSettings(context);

                newSettings.updateProfileKeyboardEnabled(true);
            }

            // The cursor is closed before the database is released, and both happen whether or not
            // a row was found.
            settingsCurs.close();
            ProfileDatabase.releaseProfileDatabase(oldSettings);
        }

    }

    /**
     * Expects the cursor already on a row, and reads only that row. Each setter commits on its
     * own, so if one commit fails, the values written before it stay and the later setters still
     * run.
     */
    private static void copyDataFromDB(Cursor settingsCurs, Context context) {
        log("Recovering settings.");

        int idx;
        WriteSettings newSettings = new WriteSettings(context);

        idx = settingsCurs.getColumnIndex("keyboardmap");
        newSettings.updateProfileKeyboardMapping(settingsCurs.getLong(idx));

        idx = settingsCurs.getColumnIndex("enableExtendedKeyboard");
        newSettings.updateProfileKeyboardEnabled(settingsCurs.getInt(idx) != 0);

        idx = settingsCurs.getColumnIndex("sessionResolution");
        newSettings.setSessionResolution(settingsCurs.getInt(idx));

        idx = settingsCurs.getColumnIndex("keepDisplayOn");
        newSettings.setKeepDisplayOn(settingsCurs.getInt(idx) != 0);

        idx = settingsCurs.getColumnIndex("screenOrientation");
        newSettings.setScreenOrientationSetting(settingsCurs.getInt(idx));

        idx = settingsCurs.getColumnIndex("sdCardAccessLevel");
        newSettings.setSdCardAccessLevel(settingsCurs.getInt(idx));

        idx = settingsCurs.getColumnIndex("askBeforeExiting");
        newSettings.setAskBeforeExiting(settingsCurs.getInt(idx) != 0);

        idx = settingsCurs.getColumnIndex("audio");
        newSettings.setAudioLevel(settingsCurs.getInt(idx));

        idx = settingsCurs.getColumnIndex("sslsdk");
        newSettings.setSSLSDKProtocol(settingsCurs.getInt(idx));

        idx = settingsCurs.getColumnIndex("clipboardAccess");
        // These three flags treat only 1 as true, while the earlier flags treat any non-zero value
        // as true: a stored 2 gives false here but true for keepDisplayOn.
        newSettings.setClipboardAccess(settingsCurs.getInt(idx) == 1 ? true : false);

        idx = settingsCurs.getColumnIndex("localIME");
        newSettings.setLocalIME(settingsCurs.getInt(idx) == 1 ? true : false);

        idx = settingsCurs.getColumnIndex("predictiveText");
        newSettings.setPredictiveText(settingsCurs.getInt(idx) == 1 ? true : false);
    }
}
