/*
 * Result of an account service discovery through an Access Gateway. It holds the cookies gathered
 * along the way and the store's account service address, which stays null until set.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks.results;

import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.net.URL;
import java.util.ArrayList;

public class AGAccountServiceDiscoveryResult extends DeliveryServicesResult
{
	public String cookie = "";
	public ArrayList<CookieKeyValuePair> cookies = new ArrayList<CookieKeyValuePair>();
	public URL sfAccountServiceAddress;
}
