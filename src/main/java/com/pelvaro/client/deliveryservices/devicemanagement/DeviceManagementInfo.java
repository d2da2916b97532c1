/*
 * Carries the device-management flags, service addresses and device id for a profile. The
 * constructor starts with an unmanaged device, no check required, and null for every address and
 * for the id.
 */
package com.pelvaro.client.deliveryservices.devicemanagement;

import java.net.URL;

public class DeviceManagementInfo
    {
        public boolean bDeviceManagedForProfile;
        public boolean bDeviceCheckRequired;
        public URL deviceManagementEndpointAddress;
        public URL keyManagementServiceAddress;
        public URL sharefileTokenServiceAddress;
        public String deviceId;

        public DeviceManagementInfo()
            {
                bDeviceManagedForProfile = false;
                bDeviceCheckRequired = false;
                deviceManagementEndpointAddress = null;
                keyManagementServiceAddress = null;
                sharefileTokenServiceAddress = null;
                deviceId = null;
            }
    }
