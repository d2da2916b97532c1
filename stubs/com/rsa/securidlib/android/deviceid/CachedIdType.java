// Stand-in for the soft-token library's CachedIdType (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// the device ids that DeviceIdStore caches.
package com.rsa.securidlib.android.deviceid;

public enum CachedIdType {
    IMEI,
    MAC,
    AltIMEI
}
