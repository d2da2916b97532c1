/*
 * LocationTracker that stores the latest location together with an id of the network it was
 * measured on, so a cached answer is hidden once the device changes network. update answers
 * Outside directly on mobile connections. Otherwise it runs a fresh NetworkLocationDiscoverer over
 * the inside and outside lists with 5000 ms and 10000 ms timeouts. Without setBeacons both lists
 * are empty and discovery answers Outside.
 */
package network.location;

import citrix.auth.api.AuthService;
import citrix.auth.api.CancellationToken;

import android.content.Context;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;

import java.util.ArrayList;

public class NetworkLocationManager implements LocationTracker
{
	private NetworkLocation location = NetworkLocation.Unknown;
	private int networkId = -1;
	private AuthService dependencies;
	private Context context;
	
	private ArrayList insideBeacons = new ArrayList();
	private ArrayList outsideBeacons = new ArrayList();

	public NetworkLocationManager(Context context, AuthService dependencies)
	{
		if(dependencies == null)
		{
			throw new RuntimeException("NetworkLocationManager constructed with null AuthManDependencies");
		}		

		this.dependencies = dependencies;
		this.context = context;
	}

	public synchronized NetworkLocation getLocation()
	{
		// A networkId of -1 means no network was recorded, and the stored value is returned as is.
		// Otherwise a different current id yields Unknown without clearing the stored value.
		return this.networkId == -1 || NetworkUtil.getNetworkId(context) == this.networkId ? location : NetworkLocation.Unknown;
	}

	public void reset()
	{
		location = NetworkLocation.Unknown;
		networkId = -1;
	}

	public void update(CancellationToken token)
	{
		NetworkLocation result;
		
		if(NetworkUtil.isNetworkTypeAllowed(context))
		{
			result = NetworkLocation.Outside;
		}
		else
		{
			result = new NetworkLocationDiscoverer().getLocation(context, dependencies, token, insideBeacons, 5000, outsideBeacons, 10000);
		}

		// Unknown never overwrites a previous answer, so a failed or cancelled probe keeps the old
		// location and its network id.
		if(result != NetworkLocation.Unknown)
		{
			setLocation(result);
		}
	}

	public synchronized NetworkLocation getLastLocation()
	{
		return location;
	}

	public synchronized void setLocation(NetworkLocation location)
	{
		this.location = location;
		// Records the network the location belongs to; -1 when not connected, which disables the
		// change check in getLocation.
		networkId = NetworkUtil.getNetworkId(context);
	}

	public void setBeacons(BeaconInfo[] beaconList)
	{
		// Beacons are appended, not replaced, so passing the same array twice lists each beacon
		// twice. Every type other than Internal goes to the outside list.
		for(BeaconInfo beacon:beaconList)
		{
			if(beacon.getBeaconType() == BeaconInfo.BeaconType.Internal)
			{
				insideBeacons.add(beacon);
			}
			else
			{
				outsideBeacons.add(beacon);
			}
		}
	}
}
