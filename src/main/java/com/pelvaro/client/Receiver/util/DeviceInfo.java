package com.pelvaro.client.Receiver.util;

import android.os.Build;

import com.pelvaro.client.DeviceDetails;
import com.pelvaro.client.Receiver.repository.android.ApplicationContextHolder;

import java.util.UUID;

/**
 * The device's id and name sent with store requests, and the transaction id that correlates a
 * request's log lines and receipts (a new one per launch, see generateTransactionId).
 */
public final class DeviceInfo {
    private static String deviceId;
    private static String transactionId = UUID.randomUUID().toString();

    private DeviceInfo() {
    }

    /** The device token of DeviceDetails, read once. */
    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = DeviceDetails.getDeviceToken(
                    ApplicationContextHolder.Companion.getAppContext().getContentResolver());
        }
        return deviceId;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static synchronized String getTransactionId() {
        return transactionId;
    }

    /** Starts a new transaction: the id returned is the one that later requests carry. */
    public static synchronized String generateTransactionId() {
        transactionId = UUID.randomUUID().toString();
        return transactionId;
    }
}
