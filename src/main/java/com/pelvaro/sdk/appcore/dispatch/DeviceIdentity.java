/*
 * Supplies a hashed device identifier and a customer id, and can return both together in a Bundle.
 * The device id is computed on first request and kept in a static field, with access guarded by
 * the class lock. The customer id is a fixed default that no shown code changes. To get the raw
 * id, ANDROID_ID is tried first, then the telephony device id, then the build serial. Only a hash
 * of the chosen value is returned.
 */
package com.pelvaro.sdk.appcore.dispatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * @exclude
 */
public class DeviceIdentity {

    private static final Logger LOGGER = Logger.getLogger("MDX-LDIdentifyInfo");

    /**
     * Stays null until the first lookup. An empty result counts as not cached, so getDeviceId
     * recomputes it on the next call.
     */
    private static String cachedDeviceId = null;
    private static String customerId = "Unmanaged-customer";

    public static synchronized String getCustomerId() {
        return customerId;
    }

    // Hashed device id from ANDROID_ID, falling back to the telephony id and then the serial number
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String computeDeviceId(Context context) {

        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);


        // ANDROID_ID is rejected when it is empty or equal to this one fixed value, and the
        // telephony id is tried instead. Any exception from that lookup is logged and leaves
        // deviceId as it was.
        if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
            } catch (Exception e) {
                LOGGER.debug1("Error in TelephonyManager.getLDDeviceId().", e);
            }
        }

        // If the id is still empty or still the rejected value, the build serial is used.
        if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
            deviceId = Build.SERIAL;
        }

        // With no usable source left, the method returns an empty string rather than hashing
        // nothing.
        if (TextUtils.isEmpty(deviceId)) {
            return "";
        }

        try {
            // Only the hash of the raw id leaves this method. A CryptoException also yields an
            // empty string.
            return CryptoAPI.getInstance(context, CryptoAPI.CryptoType.CITRIX_CRYPTO).getHashValue(deviceId);
        } catch (CryptoException e) {
            LOGGER.critical("Failed to generate crypto hash of deviceId = " + deviceId);
        }
        return "";
    }

    public static Bundle getIdentityBundle(Context context) {
        Bundle identityBundle = new Bundle();
        identityBundle.putString("deviceId", getDeviceId(context));
        identityBundle.putString("customerId", getCustomerId());
        return identityBundle;
    }

    /**
     * Synchronized so that concurrent first calls share one computation. Because an empty id is
     * never treated as cached, every call retries until some source yields a value.
     */
    public static synchronized String getDeviceId(Context context) {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = resolveDeviceId(context);
        }
        return cachedDeviceId;
    }

    private static String resolveDeviceId(Context context) {
        // A null Context is rejected only when a computation is needed. Once an id is cached, the
        // context is not used.
        if (context == null) {
            throw new IllegalStateException("getLDDeviceId requires a Context");
        }
        return computeDeviceId(context);
    }
}
