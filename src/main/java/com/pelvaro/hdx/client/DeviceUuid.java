/*
 * Derives a device identifier in three tiers. The first choice is the Android ID, hashed with
 * sha256Truncated and Base64-encoded to 11 characters. If that is missing, rejected or fails to
 * hash, an app-generated UUID kept in preferences is hashed the same way. If both yield nothing, a
 * random id is stored in a separate preference file and reused on later calls.
 */
package com.pelvaro.hdx.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.pelvaro.util.LogFacade;

import java.util.UUID;

public class DeviceUuid {
    /**
     * Cached in a static after the first read, so later calls skip preferences for the life of the
     * process.
     */
    private static String uniqueId = null;

    private static String getUniqueId(Context context) {
        return loadOrCreateUniqueId(context);
    }

    public static String getDeviceId(Context c) {
        String uniqueID = getUniqueId(c);

        String androidHashedUid = null;
        String androidId = Settings.Secure.getString(c.getContentResolver(), "android_id");
        // A null ID or the one listed literal value is skipped, and the next tier is used instead.
        if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
            try {
                // Only the truncated hash is returned, never the raw ID. getBytes uses the
                // platform default charset.
                byte[] hash = CryptoUtil.sha256Truncated(androidId.getBytes());
                androidHashedUid = CryptoUtil.base64UrlEncode(hash);
            } catch (Exception e) {
                LogFacade.logError("DeviceDetails" , "Error message : " + LogFacade.describeThrowable(e));
            }
        }
        // loadOrCreateUniqueId creates a UUID when none is stored, so this tier is skipped only if
        // hashing fails or the stored text reads "unknown".
        if (androidHashedUid == null && uniqueID != null && !uniqueID.equalsIgnoreCase("unknown")) {
            try {
                byte[] hash = CryptoUtil.sha256Truncated(uniqueID.getBytes());
                androidHashedUid = CryptoUtil.base64UrlEncode(hash);
            } catch (Exception e) {
                LogFacade.logError("DeviceDetails" , "Error message : " + LogFacade.describeThrowable(e));
            }
        }
        if (androidHashedUid == null) {
            SharedPreferences prefs = c.getSharedPreferences("DeviceUUID", Context.MODE_PRIVATE);
            // A present key that reads back null is treated like a missing one and replaced with a
            // fresh random id.
            if (prefs.contains("DeviceUUID")) {
                androidHashedUid = prefs.getString("DeviceUUID", null);
                if (androidHashedUid == null) {
                    androidHashedUid = CryptoUtil.randomId();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("DeviceUUID", androidHashedUid);
                    editor.apply();
                }
            } else
            {
                androidHashedUid = CryptoUtil.randomId();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DeviceUUID", androidHashedUid);
                editor.apply();
            }
        }
        return androidHashedUid;
    }

    private static String loadOrCreateUniqueId(Context context) {
        String UNIQUE_ID = "PREF_UNIQUE_ID";
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(UNIQUE_ID, Context.MODE_PRIVATE);

            uniqueId = sharedPrefs.getString(UNIQUE_ID, null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(UNIQUE_ID, uniqueId);
                // commit writes synchronously, so the UUID is saved before this returns. The
                // fallback tier above uses the asynchronous apply.
                editor.commit();
            }
        }

        return uniqueId;
    }
}
