package com.pelvaro.sdk.appcore.intune;

import android.content.Context;

import com.pelvaro.sdk.appcore.tunnel.IntuneIdentityProvider;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * Finds Microsoft's Intune MAM SDK in the app, when the host bundles it, and asks it for the
 * enrolled user. The SDK is looked up by reflection, so apps without it still run.
 */
public class IntuneMamSdkChecker implements IntuneIdentityProvider {
    private static final Logger logger = Logger.getLogger("IntuneMamSdkChecker");
    private static final String COMPONENTS = "com.microsoft.intune.mam.client.app.MAMComponents";
    private static final String USER_INFO = "com.microsoft.intune.mam.policy.MAMUserInfo";

    @Override
    public boolean isAvailable(Context context) {
        try {
            Class.forName(COMPONENTS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getPrimaryUser() {
        try {
            Class<?> userInfo = Class.forName(USER_INFO);
            Object info = Class.forName(COMPONENTS).getMethod("get", Class.class).invoke(null, userInfo);
            return info == null ? null : (String) userInfo.getMethod("getPrimaryUser").invoke(info);
        } catch (ReflectiveOperationException | ClassCastException e) {
            logger.warning("Intune primary user not available: " + e);
            return null;
        }
    }
}
