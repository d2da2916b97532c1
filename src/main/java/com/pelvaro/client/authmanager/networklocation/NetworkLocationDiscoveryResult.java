/*
 * Holds the location before and after a discovery run; both fields stay Unknown until something
 * sets them.
 */
package com.pelvaro.client.authmanager.networklocation;

public class NetworkLocationDiscoveryResult {
    public NetworkLocation previousLocation = NetworkLocation.Unknown;

    public NetworkLocation newLocation = NetworkLocation.Unknown;

    public enum NetworkLocation {
        Unknown,
        Inside,
        Outside,
        PayWall,
        Found
    }
}
