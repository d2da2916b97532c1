/*
 * Holds the string names of one permission group and one permission as compile-time constants, so
 * code can refer to them by field.
 */
package com.pelvaro.Receiver;

public final class Manifest
{
    public static final class permission_group
    {
        public static final String HDX_PERMISSIONS = "com.pelvaro.hdx.HDX_PERMISSIONS";
    }

    public static final class permission
    {
        public static final String terminate_session = "com.pelvaro.hdxsdk.terminate_session";
    }
}
