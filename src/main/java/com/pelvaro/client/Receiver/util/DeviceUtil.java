/*
 * Gets the device token by passing the application's content resolver, taken from its shared
 * instance, to the device-details helper.
 */
package com.pelvaro.client.Receiver.util;

import com.pelvaro.client.DeviceDetails;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

public class DeviceUtil {

    public static String getDeviceID() {
        return DeviceDetails.getDeviceToken(CitrixApplication.getInstance().getApplicationContext().getContentResolver());
    }
}
