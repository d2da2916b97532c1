/*
 * Mutable record of one beacon probe's outcome, filled on the probe's thread and read by the
 * discovery loop.
 */
package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.BeaconInfo;

public class SingleBeaconResult {
	public boolean bStatus;
	public BeaconInfo beacon;
	public Exception e;
	public String redirectLocation;
	public int statusCode;
	public SingleBeaconResult()
	{
		bStatus = false;
	}
}
