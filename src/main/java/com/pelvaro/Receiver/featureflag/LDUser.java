/*
 * Builds the user description for the flag service as a Bundle. The key comes from the callback's
 * unique key, the name from its user id when that is non-empty, and the callback fills a nested
 * custom Bundle. toString renders this Bundle as JSON-like text by recursion, and
 * LDEventsBulkFeature embeds that text in its events.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class LDUser {
    private static final String TAG = "LaunchDarkly-User";
    public static final String TAG_KEY = "key";
    public static final String TAG_NAME = "name";
    public static final String TAG_CUSTOM = "custom";

    private Bundle bundle = new Bundle();
    private Bundle custom = new Bundle();

    public interface Callback {
        public String getUserId();
        public String getUniqueKey();
        public void addCustomProperties(Context context, Bundle custom);
    }

    public LDUser(Context context, Callback callback) {
        bundle.putString(TAG_KEY, callback.getUniqueKey());
        String name = callback.getUserId();
        if (!TextUtils.isEmpty(name)) {
            bundle.putString(TAG_NAME, name);
        }
        callback.addCustomProperties(context, custom);
        bundle.putBundle(TAG_CUSTOM, custom);
        Log.d(TAG, "LaunchDarkly User = " + this.toString());
    }

    /**
     * Nested Bundles recurse, Strings are quoted and other values use their unquoted string form,
     * with entries in Bundle key order and separated by a comma and a newline. For example, a key
     * holding the String u1 renders as "key": "u1", and an empty Bundle renders as {}.
     */
    private static void appendBundle(StringBuilder sb, Bundle bundle) {
        sb.append('{');
        boolean bComma = false;
        for(String key : bundle.keySet()) {
            if(bComma) sb.append(",\n");
            sb.append('"').append(key).append("\": ");
            Object o = bundle.get(key);
            if(o instanceof Bundle) {
                appendBundle(sb, (Bundle) o);
            }
            else if(o instanceof String) {
                sb.append("\"").append(bundle.get(key)).append("\"");
            }
            else {
                sb.append(bundle.get(key));
            }
            bComma = true;
        }
        sb.append('}');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendBundle(sb, bundle);
        return sb.toString();
    }

    public Bundle getBundle() {
        return bundle;
    }
}
