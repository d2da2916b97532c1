package com.pelvaro.auth.impl.network;

import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;

import android.content.Context;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.ArrayList;

/**
 * Concrete implementation of the NetworkLocationManager 
 * Determines if the device is inside the corp network or outside the corp network
 * and maintains this state
 * Also the location of the device during the last check of ip address or connectivity status
 * 
 */
public class NetworkLocationManagerImpl implements NetworkLocationManager 
{	
	public final static int BeaconLookupTimeoutShort = 5 * 1000;
	public final static int BeaconLookupTimeoutLong = 10 * 1000;

	private NetworkLocation m_networkLocation;
	private int m_lastNetworCheckInterfaceHash;
	private ArrayList<BeaconInfo> m_internalList;
	private ArrayList<BeaconInfo> m_externalList;
	private AMClientDependencies m_dependencies;
	private Context m_appContext;

	/**
	 * Constructor, initializes state
	 */
	public NetworkLocationManagerImpl(Context appContext, AMClientDependencies dependencies)
	{
		m_networkLocation = NetworkLocation.Unknown;
		m_lastNetworCheckInterfaceHash = -1;
		m_internalList = new ArrayList<BeaconInfo>();
		m_externalList = new ArrayList<BeaconInfo>();

		if (dependencies == null)
			throw new RuntimeException("NetworkLocationManager constructed with null AuthManDependencies");

		m_dependencies = dependencies;

		m_appContext = appContext;	
	}

	/*
	 * Clears all location information
	 */
	public void clearLocation()
	{
		m_networkLocation = NetworkLocation.Unknown;
		m_lastNetworCheckInterfaceHash = -1;
	}

	/*
	 * Set the list of beacons
	 */
	public void setBeacons(BeaconInfo[] beaconList) 
	{
		for (BeaconInfo beacon : beaconList) 
		{
			if (beacon.getBeaconType() == BeaconInfo.BeaconType.Internal) 
			{
				m_internalList.add(beacon);
			} 
			else 
			{
				m_externalList.add(beacon);
			}
		}		
	}

	/*
	 *  
	 * Gets the current network location after checking if the interface(wifi/mobile) has changed since the last check
	 * If the interface has changed, then the last known location is invalid
	 */
	public synchronized NetworkLocation getNetworkLocation()
	{
		NetworkLocation retLoc = m_networkLocation;
		if (m_lastNetworCheckInterfaceHash != -1)
		{
			// Make sure that we test for connectivity change
			int bNetworkIsTheSameHash = ConnectivityUtils.getActiveInterfaceHash(m_appContext);
			if (m_lastNetworCheckInterfaceHash != bNetworkIsTheSameHash)
			{				
				retLoc = NetworkLocation.Unknown;
			}
		}
		return retLoc;
	}

	/*
	 *  Gets the network location without checking for interface changes
     */
	public synchronized NetworkLocation getNetworkLocationWithoutInterfaceCheck()
	{
		return m_networkLocation;
	}

	/*
	 *  Sets the device's current network location 
	 */
	public synchronized void setNetworkLocation(NetworkLocation networkLocation)
	{
		m_networkLocation = networkLocation;
		m_lastNetworCheckInterfaceHash = ConnectivityUtils.getActiveInterfaceHash(m_appContext);		
	}


	/*
	 *  Sets the device's current network location without checking if the interface has changed
	 */
	public synchronized void setNetworkLocationWithoutInterfaceChange(NetworkLocation networkLocation)
	{
		m_networkLocation = networkLocation;	
	}

	/**
	 * Checks the network location of the device and saves the state
	 * unless the location could not be determined
     */
	public void doNetworkLocationCheck(OperationCanceller cancelState) throws AuthManException
	{
		NetworkLocation newLocation  = NetworkLocation.Unknown;

		if (ConnectivityUtils.isConnectedOnMobileNetwork(m_appContext)) 
		{
			newLocation = NetworkLocation.Outside;
		} 
		else 
		{
			NetworkLocationDiscoveryUtil networkLocationClient = new NetworkLocationDiscoveryUtil();	
			newLocation = networkLocationClient.getLocation(m_appContext, m_dependencies, cancelState, m_internalList, BeaconLookupTimeoutShort,
					m_externalList, BeaconLookupTimeoutLong);
		}

		if (newLocation != NetworkLocation.Unknown) 
		{
			setNetworkLocation(newLocation);
		}	
	}

}
