/*
 * Receives account-service detection outcomes: success and failure carry the result, cancellation
 * carries nothing.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks;

import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSAccountServiceDetectionResult;

public interface DSAccountServiceDetectionTaskCallback {
    void onAccountServiceDetectionSucceeded(DSAccountServiceDetectionResult result);

    void onAccountServiceDetectionFailed(DSAccountServiceDetectionResult result);

    void onAccountServiceDetectionCancelled();
}
