/*
 * Receives a feature's new value together with its combined clientKey-featureName key.
 */
package com.pelvaro.Receiver.featureflag;

public interface FeatureFlagValueProviderCallback {
    void onCallback(String clientKey_FeatureName, Object featureValue);
}
