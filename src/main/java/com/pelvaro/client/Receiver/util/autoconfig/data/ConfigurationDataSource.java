/*
 * Declares the two discovery lookups: turning the user's input into a configuration, when one is
 * found, and turning a configuration's URL references into the records behind them.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;

import java.util.List;
import java.util.Optional;

/**
 * Where configurations and their records are discovered.
 */
public interface ConfigurationDataSource {
    Optional<Configuration> discoverConfiguration(String aInput);

    List<ConfigurationRecord> discoverRecords(List<ConfigurationUrl> aDiscoveredConfigurationReferences);
}
