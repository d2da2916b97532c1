package com.pelvaro.client.Receiver.util.autoconfig.usecase;

/**
 * Represents a local configuration store interface.
 * 
 * This interface defines the contract for configuration store entities
 * that contain store identification and URL information.
 */
public interface LocalConfigurationStore {
    /**
     * Gets the unique identifier for the configuration store.
     * 
     * @return The store ID
     */
    String getId();
    
    /**
     * Gets the URL of the configuration store.
     * 
     * @return The store URL
     */
    String getUrl();
}
