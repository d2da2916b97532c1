package com.pelvaro.sdk.appcore.tunnel;

import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class helper for Intune.
 */
public class IntuneHelper {
    private static final Logger logger = Logger.getLogger("IntuneHelper");

    private static Class<?> cachedClass1 = null;
    private static Class<?> cachedClass2 = null;
    private static Class<?> cachedClass3 = null;
    private static Class<?> cachedClass4 = null;
    private static Class<?> cachedClass5 = null;
    private static Class<?> cachedClass6 = null;
    private static Class<?> cachedClass7 = null;
    private static Class<?> cachedClass8 = null;
    private static Class<?> cachedClass9 = null;
    private static Class<?> cachedClass10 = null;
    private static Class<?> cachedClass11 = null;

    private static Object cachedObject = null;

    private static boolean reflectionReady = false;


    /**
     * A null policy list is an error, and so is a result that has no allowed keys.
     */
    public static Policies createPolicies(Set<String> xmsPolicyKeys, List<Map<String, String>> appPolicyInfo) throws MamSdkException {
        if (appPolicyInfo == null) {
            throw new MamSdkException("Intune AppConfigData is null.");
        }

        Map<String, String> policies = new HashMap<>();

        // Copy default entries first so that non-default entries override them.
        collectEntries(xmsPolicyKeys, appPolicyInfo, true, policies);
        collectEntries(xmsPolicyKeys, appPolicyInfo, false, policies);

        if (policies.isEmpty()) {
            throw new MamSdkException("Intune AppConfigData does not have any XMS policies.");
        }

        // Create the policy store.
        return new Policies(policies);
    }


    /**
     * Add Key-Value pairs from 'appPolicyInfo' to the 'result' list for those keys defined in
     * 'xmsPolicyKeys' - depending on 'isDefault', only from entries marked as default or non-default.
     */
    private static void collectEntries(Set<String> xmsPolicyKeys, List<Map<String, String>> appPolicyInfo, boolean isDefault, Map<String, String> result) {
        Iterator<Map<String, String>> i = appPolicyInfo.iterator();

        while(i.hasNext()) {
            Map<String, String> neededAppPolicyInfo = i.next();
            // An entry counts as default when it has the "__IsDefault" key, whatever that key's
            // value is.
            if (isDefault == neededAppPolicyInfo.containsKey("__IsDefault")) {
                copyAllowedEntries(xmsPolicyKeys, neededAppPolicyInfo, result);
            }
        }
    }

    /**
     * Copy all entries from the 'source' map to the 'target' picking only allowed keys.
     */
    private static void copyAllowedEntries(Set<String> xmsPolicyKeys, Map<String, String> source, Map<String, String> target) {
        Set<Map.Entry<String, String>> entrySet = source.entrySet();

        if (entrySet != null) {
            Iterator<Map.Entry<String, String>> i = entrySet.iterator();

            while (i.hasNext()) {

                Map.Entry<String, String> entry = i.next();
                // Keys are trimmed before the allow-list check, so " X " matches "X". Values are
                // trimmed too, but a null value is stored as null.
                String key = entry.getKey().trim();

                // Skip the key if it is not allowed.
                if (!xmsPolicyKeys.contains(key)) {
                    continue;
                }

                String value = entry.getValue();
                if (value != null) {
                    value = value.trim();
                }

                target.put(key, value);
            }
        }
    }



}
