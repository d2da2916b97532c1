package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

/**
 * The user did not trust the hub's certificate, or did not answer in time.
 */
public class UntrustedHubException extends Exception {
    public UntrustedHubException(String message) {
        super(message);
    }
}
