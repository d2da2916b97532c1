/*
 * Classifies how the device is managed by asking the DevicePolicyManager for its active admins.
 * The result is a ProfileInfo holding the type and the admin package that decided it. If the
 * service is unavailable or there are no active admins, the result is PERSONAL with an empty
 * package name.
 */
package com.pelvaro.sdk.appcore.dispatch;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.List;

/**
 * @exclude
 */
public class ProfileDetector {
    private static final Logger LOGGER = Logger.getLogger("AndroidEnterpriseProfile");

    public static ProfileInfo detectProfile(Context context) {

        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        String packageName = "";
        if (devicePolicyManager == null) {
            LOGGER.error("DevicePolicyManager is null");
            return new ProfileInfo(ProfileType.PERSONAL, packageName);
        }

        // Admins are checked in list order. The first one that is a profile owner, a device owner,
        // or the package named in the literal decides the result, and later admins are not
        // examined.
        List<ComponentName> adminList = devicePolicyManager.getActiveAdmins();
        if (adminList != null && !adminList.isEmpty()) {

            for (ComponentName admin : adminList) {
                packageName = admin.getPackageName();

                if (devicePolicyManager.isProfileOwnerApp(packageName)) {
                    LOGGER.debug1("Work Profile");
                    return new ProfileInfo(ProfileType.WORK, packageName);
                } else if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
                    LOGGER.debug1("Device Owner");
                    return new ProfileInfo(ProfileType.DEVICE_OWNER, packageName);
                } else if ("com.zenprise".equals(packageName)) {
                    LOGGER.debug1("AndroidEnterpriseProfile", "Secure Hub is the Legacy Device Admin");
                    return new ProfileInfo(ProfileType.LEGACY_DEVICE_ADMIN, packageName);
                }
            }

            // When no admin passes any specific check, the last admin in the list is reported as a
            // legacy device admin.
            LOGGER.debug1(packageName + " is the Legacy Device Admin");
            return new ProfileInfo(ProfileType.LEGACY_DEVICE_ADMIN, packageName);
        }

        LOGGER.debug1("No active admins found");
        // Reached only when the admin list is null or empty, so packageName is still the empty
        // string.
        return new ProfileInfo(ProfileType.PERSONAL, packageName);
    }
}
