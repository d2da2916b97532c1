// Stand-in for the soft-token library's DeviceIdType (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// the kinds of device id; their ordinals key DeviceIdentifier's property map.
package com.rsa.securidlib.android.device;

public enum DeviceIdType {
    DEVID_IMEI,
    DEVID_MAC
}
