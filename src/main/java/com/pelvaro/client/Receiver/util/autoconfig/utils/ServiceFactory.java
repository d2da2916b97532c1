/*
 * Single creation point for the configuration service: each call returns a new
 * CemConfigurationService built from the given provider and handler.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.client.Receiver.util.autoconfig.PlatformServicesProvider;

public class ServiceFactory {
    public static ConfigurationService getService(PlatformServicesProvider provider, UseCaseHandler handler) {
        return new CemConfigurationService(provider, handler);
    }
}
