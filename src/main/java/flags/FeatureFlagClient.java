/*
 * Declares a flag client whose polling, listeners, start, stop and lookups are keyed by store id,
 * plus context setup and turning an encoded key into a store key.
 */
package flags;

import android.content.Context;

import java.util.HashMap;

import kotlin.jvm.functions.Function2;

public interface FeatureFlagClient {
    void start(String storeId);
    boolean isEnabled(String flagId, String storeId, boolean defaultFlagValue);
    void stop(String storeId);
    void setErrorListener(String storeId, Function2 callback);
    void setSuccessListener(String storeId, Function2 callback);
    void initialize(Context context);
    void startPolling(String storeId, String host, String encodedSdkKey, HashMap metadata, String fileName, int pollingInterval);
    String getStoreKey(String encodedSdkKey);
}
