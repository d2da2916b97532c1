package com.pelvaro.client.Receiver.util.autoconfig;

/**
 * Whether a configuration update found and applied a configuration.
 */
public class ConfigurationUpdateResult {
    private final boolean success;

    public ConfigurationUpdateResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
