/*
 * Receives the outcome of probing one beacon, failure or success, with that beacon and its result.
 */
package com.pelvaro.client.authmanager.networklocation;

interface ISingleBeaconDetectionCallback {
    public void onSingleBeaconDetectionFailed(Beacon beacon, SingleBeaconResult result);

    public void onSingleBeaconDetectionSucceeded(Beacon beacon, SingleBeaconResult result);
}
