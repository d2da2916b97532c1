package network.location;

import com.pelvaro.auth.BeaconInfo;

public class BeaconResult 
{
	public BeaconInfo beacon;// the beacon that was looked up
	/**
	 * Set true for any 2xx, any 3xx, or 401 to 403. A timeout resets it to false.
	 */
	public boolean success = false;
	public Exception exception;
	public int statusCode; // statuscode returned by the lookup
	public String redirectUrl; // If 3xx code is returned by sever, redirect url will be stored here.
}
