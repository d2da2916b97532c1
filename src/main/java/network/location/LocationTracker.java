/*
 * Contract for an object that keeps the last measured network location, refreshes it through
 * update with a cancellation token, and takes the beacons to probe.
 */
package network.location;

import citrix.auth.api.CancellationToken;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;

public interface LocationTracker {

	NetworkLocation getLocation();
	void reset();
	void update(CancellationToken cancellationToken);
	NetworkLocation getLastLocation();
	void setBeacons(BeaconInfo[] beaconList);
}
