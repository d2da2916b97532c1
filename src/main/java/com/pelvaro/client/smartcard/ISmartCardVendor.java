package com.pelvaro.client.smartcard;

import android.app.Activity;

import com.pelvaro.client.io.net.ip.SSLLibraryException;

/**
 * Vendor specific smart card support.
 */
public interface ISmartCardVendor {

    /**
     * Only SC_InitializeSuccess means the card service is usable; every other value names a way
     * setup stopped.
     */
    public enum SmartcardInitializationResult {
        SC_PCSCServiceNotFound,
        SC_InitializationFailed,
        SC_InitializeFailedSSLLibraryException,
        SC_InitializeFailedTimeout,
        SC_InitializeFailedInUseByOtherApp,
        SC_InitializeFailedCouldNotConnect,
        SC_InitializeSuccess
    }

    /**
     * Called once the card connection is lost, so the session can react to removal.
     */
    interface SmartCardStatusChangeCallback {
        /**
         * Callback to indicate smartcard disconnection.
         */
        void onDisconnected();
    };

    /**
     * Initializes and opens a connection to the PC smart card service API.
     *
     * @param contextObject             Activity to initialize with
     * @param screenName                Name of screen to be used
     * @return the result
     * @throws SSLLibraryException
     */
    SmartcardInitializationResult initializeSmartCard(
            final Activity contextObject,
            final String screenName) throws SSLLibraryException;

    /**
     * Register to receive notifications of a change to a smart card state
     *
     * @param callback - Callback interface
     */
    void registerSCStatusChangeCallback(SmartCardStatusChangeCallback callback);
}
