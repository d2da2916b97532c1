/*
 * Fetches auto-discovery data through UtilityProvider. discoverConfiguration fetches the
 * configuration for the domain derived from the input, and discoverRecords fetches each referenced
 * record, drops those that came back empty and keeps the input order.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import android.annotation.SuppressLint;

import com.pelvaro.client.Receiver.util.EmailUtils;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class DefaultConfigurationDataSource implements ConfigurationDataSource {

    private final UtilityProvider utilityProvider;

    @SuppressLint("CommitPrefEdits")
    public DefaultConfigurationDataSource(UtilityProvider aUtilityProvider) {
        this.utilityProvider = aUtilityProvider;
    }

    public static String preProcessInput(String aInput) {
        String lDomain = aInput;

        // An email input is reduced to its domain part, ending with a slash
        if (EmailUtils.isEmail(aInput)) {
            final String[] lEmailComponents = aInput.split("@");

            StringBuilder lDomainBuilder = new StringBuilder();
            lDomainBuilder.append(lEmailComponents[1]);

            if (lDomainBuilder.charAt(lDomainBuilder.length() - 1) != '/') {
                lDomainBuilder.append('/');
            }
            lDomain = lDomainBuilder.toString();
        }
        return lDomain;
    }

    @Override
    public Optional<Configuration> discoverConfiguration(String aInput) {
        return utilityProvider.fetchConfiguration(preProcessInput(aInput));
    }

    @Override
    public List<ConfigurationRecord> discoverRecords(List<ConfigurationUrl> aDiscoveredConfigurationReferences) {
        // References whose fetch yields an empty Optional are dropped, so the result can be
        // shorter than the input, or empty, but holds no empty entries.
        return aDiscoveredConfigurationReferences.stream()
                .map(referenceUrl -> utilityProvider.fetchConfigurationRecord(referenceUrl.getUrl()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }
}
