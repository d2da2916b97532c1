package com.pelvaro.client;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Class to provide an identifying token for the device
 */
public class DeviceDetails {

	/**
	 * Known ANDROID_ID value shared by many devices, so it cannot identify one device.
	 */
	private static final String ANDROID_MAGIC_ID = "9774d56d682e549c";

    /* *
     * If the android_id is ANDROID_MAGIC_ID then it is shared by many devices.
     * Then in that case if we have a Build.SERIAL then use that to get the id. Otherwise we fallback
     * and create a new UUID from scratch
     */
    public static String getDeviceToken(ContentResolver cResolver) {

    	String deviceToken = null;

    	//fallback to build serial no.
        String buildSerial = Build.SERIAL;

        String androidID = Settings.Secure.getString(cResolver, Settings.Secure.ANDROID_ID);
        // Build.SERIAL may itself be null or unavailable, which leads to the random fallback
        // below.
        if (androidID == null || ANDROID_MAGIC_ID.equals(androidID)) {
        	deviceToken = buildSerial;
        } else {
        	deviceToken = androidID;
        }
        if (deviceToken == null) {
        	// A random UUID differs on every call, so the token is not stable across calls in this
        	// case.
        	deviceToken = UUID.randomUUID().toString();
        }
        return  deviceToken;
    }
}
