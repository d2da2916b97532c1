/*
 * Receives the outcome of gateway account-service discovery: success and failure carry the result
 * object, cancellation carries nothing.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks;

import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.AGAccountServiceDiscoveryResult;

public interface AGAccountServiceDiscoveryTaskCallback {
    void onAGAccountServiceDiscoverySucceeded(AGAccountServiceDiscoveryResult result);

    void onAGAccountServiceDiscoveryFailed(AGAccountServiceDiscoveryResult result);

    void onAGAccountServiceDiscoveryCancelled();
}
