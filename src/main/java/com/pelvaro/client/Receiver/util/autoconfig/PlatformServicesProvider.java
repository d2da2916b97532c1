package com.pelvaro.client.Receiver.util.autoconfig;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperationProvider;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

/**
 * What the platform gives autoconfig: its context, logger, helpers, asynchronous jobs and the
 * repositories of configuration, preferences and stores.
 */
public interface PlatformServicesProvider {
    AsynchronousOperationProvider getAsynchronousOperationProvider();

    Context getApplicationContext();

    ConfigurationRepository getConfigurationRepository();

    Logger getLogger();

    PreferenceRepository getPreferenceRepository();

    StoreListRepository getStoreListRepository();

    UtilityProvider getUtilityProvider();
}
