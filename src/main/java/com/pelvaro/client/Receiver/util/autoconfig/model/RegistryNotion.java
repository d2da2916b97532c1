package com.pelvaro.client.Receiver.util.autoconfig.model;

/**
 * What the autoconfig registry remembers of the last discovery: the user's input and the config
 * store it led to.
 */
public interface RegistryNotion {
    String getInput();

    String getConfigStoreUrl();
}
