/*
 * Bundles the inputs of one discovery run into one task argument: the internal and external beacon
 * lists, the location known before the run, and a separate detection timeout for each list. The
 * lists are stored by reference, not copied, so later changes by the caller are visible to the
 * task.
 */
package com.pelvaro.client.authmanager.networklocation;

import java.util.ArrayList;

class NetworkLocationDiscoveryParams {
    public ArrayList<Beacon> internalList;
    public ArrayList<Beacon> externalList;
    public NetworkLocationDiscoveryResult.NetworkLocation currentLocation;
    public int internalTimeout;
    public int externalTimeout;

    public NetworkLocationDiscoveryParams(ArrayList<Beacon> internal, ArrayList<Beacon> external,
                                          NetworkLocationDiscoveryResult.NetworkLocation currentLocation,
                                          int internalBeaconDetectionTimeout,
                                          int externalBeaconDetectionTimeout) {
        this.internalList = internal;
        this.externalList = external;
        this.currentLocation = currentLocation;
        this.internalTimeout = internalBeaconDetectionTimeout;
        this.externalTimeout = externalBeaconDetectionTimeout;
    }
}
