/*
 * Starts beacon-based network location detection. It packs the beacon lists, the current location
 * and the two timeouts into a NetworkLocationDiscoveryParams and runs a
 * NetworkLocationDiscoveryTask, wrapped by DelegatingAsyncTask with a task logger. The method
 * returns nothing, so outcomes reach the caller only through the UI event sink and the
 * NetworkLocationCallback it passes in.
 */
package com.pelvaro.client.authmanager.networklocation;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.util.ArrayList;

public class NetworkLocationDiscovery {
    /**
     * Failure and success carry the discovery result together with the profile, while cancellation
     * carries only the profile.
     */
    public interface NetworkLocationCallback {
        public void onLocationDetectionFailed(NetworkLocationDiscoveryResult result, ProfileData profileData);

        public void onLocationDetectionSucceeded(NetworkLocationDiscoveryResult result, ProfileData profileData);

        public void onLocationDetectionCancelled(ProfileData profileData);
    }

    public static void determineNetworkLocationUsingBeacons(ProfileData profileData,
                                                            ArrayList<Beacon> internal, ArrayList<Beacon> external,
                                                            NetworkLocationDiscoveryResult.NetworkLocation currentLocation,
                                                            int internalBeaconDetectionTimeout, int externalBeaconDetectionTimeout,
                                                            AsyncTaskEventSinks.UIEventSink uiCallback, NetworkLocationCallback completionCallback) {

        NetworkLocationDiscoveryTask networkLocationDiscoveryTask = new NetworkLocationDiscoveryTask(uiCallback, completionCallback, profileData);
        DelegatingAsyncTask.create(networkLocationDiscoveryTask, IAsyncTask.Impl.getTaskLogger("NetworkLocationDiscovery.")).execute(new NetworkLocationDiscoveryParams(internal, external, currentLocation, internalBeaconDetectionTimeout, externalBeaconDetectionTimeout));
    }
}
