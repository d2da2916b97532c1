// Stand-in for SettingPreferences of the native logging library's Java side (libctxlog, not shipped in the first
// commit): the broadcast action that CtxPolicyChangeReceiver answers, carrying CtxLog's settings as extras. The
// library's own action string is not in the first commit; this one is named after the receiver's package.
package com.pelvaro.worx.sdk;

public class SettingPreferences {
    private static final String RECEIVER_FILTER_TAG = "com.pelvaro.worx.sdk.POLICY_CHANGE";

    public static String GetReciverFilterTag() {
        return RECEIVER_FILTER_TAG;
    }
}
