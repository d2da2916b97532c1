package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

/**
 * What the last step of discovery hands back: the store to sign in to, how it was found and the
 * user it was found for.
 */
public interface AutoDiscoveryProcessFinalStep {
    ConfigurationRecord getSignInRecord();

    String getResponseType();

    String getUserName();
}
