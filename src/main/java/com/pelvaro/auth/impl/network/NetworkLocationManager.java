package com.pelvaro.auth.impl.network;

import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.exceptions.AuthManException;

/*
 * Determines if the device is inside the corp network or outside the corp network
 * and maintains this state
 * Also the location of the device during the last check of ip address or connectivity status
 * 
 */
public interface NetworkLocationManager 
{
	/*
	 * Clears the current network location.
	 */
	void clearLocation();

	/*
	 * Set the list of beacons
	 */
	void setBeacons(BeaconInfo []beaconList);

	/*
	 * Returns the device's last know location
	 */
	NetworkLocation getNetworkLocation();

	/*
	 *  Returns the device's last known location without checking if the interface (wifi/mobile network) has changed 
	 */
	NetworkLocation getNetworkLocationWithoutInterfaceCheck();

	/*
	 *  Sets the device's current network location 
	 */
	void setNetworkLocation(NetworkLocation networkLocation);


	/*
	 *  Sets the device's current network location without checking if the interface has changed
	 */
	void setNetworkLocationWithoutInterfaceChange(NetworkLocation networkLocation);


	/**
     * Checks the network location of the device and saves the state
     * */
	   public void doNetworkLocationCheck(OperationCanceller cancelState) throws AuthManException;
}
