/*
 * Contract for autoconfiguration: configure resolves a URI into DiscoverySignInData delivered to a
 * callback, the two update methods apply an input string and report a result, and the last pair
 * start or stop periodic refresh.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import android.content.Context;

import java.util.function.Consumer;

public interface ConfigurationService {

    void configure(Context context, String uri, Consumer<DiscoverySignInData> callback);
    void updateConfiguration(Context context, String input, Consumer<ConfigurationUpdateResult> callback, Boolean isUserInitiated);
    void updateGacsEndpoints(Context context, String input, Consumer<ConfigurationUpdateResult> callback, Boolean isUserInitiated);

    void schedulePeriodicConfig(Context context);
    void cancelPeriodicConfiguration(Context context);
}
