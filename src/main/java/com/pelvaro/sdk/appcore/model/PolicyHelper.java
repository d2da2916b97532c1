package com.pelvaro.sdk.appcore.model;

import com.pelvaro.sdk.apputils.model.Policies;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tunnel's settings from the app's MAM policies.
 */
public final class PolicyHelper {

    /** Who manages the app's tunnel: here the MAM SDK inside the app. */
    public enum ManagementMode {
        SDKApp
    }

    private PolicyHelper() {
    }

    /** The hosts (host:port) that background services reach through the tunnel. */
    public static List<String> getBackgroundServicesList(Policies policies) {
        return split(policies.getPolicyValue(Policies.POLICY_BACKGROUND_SERVICES_LIST));
    }

    /** The network access an SDK app's traffic gets, one of Policies' VALUE_NETWORK_ACCESS_* values. */
    public static String getMvpnNetworkAccess(Policies policies) {
        return policies.getPolicyValue(Policies.POLICY_MAM_SDK_MVPN_NETWORK_ACCESS);
    }

    /** The domains that never go through the tunnel. */
    public static List<String> getMvpnExcludeDomains(Policies policies) {
        return split(policies.getPolicyValue(Policies.POLICY_MVPN_EXCLUDE_DOMAINS));
    }

    private static List<String> split(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String item : value.split("[,;]")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }
}
