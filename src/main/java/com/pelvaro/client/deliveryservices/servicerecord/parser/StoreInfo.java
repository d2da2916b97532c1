/*
 * Bundles one parsed store: its SRID, its name, a discovery URL built from the address text, and
 * the gateway and beacon lists that ServiceRecordParser hands in.
 */
package com.pelvaro.client.deliveryservices.servicerecord.parser;

import com.pelvaro.client.authmanager.networklocation.Beacon;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class StoreInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String srid;
	public String name;
	public URL discoveryUrl;
	public ArrayList<GatewayInfo> gateways = new ArrayList<GatewayInfo>();
	public ArrayList<Beacon> beacons = new ArrayList<Beacon>();

	public StoreInfo(String srid, String name, String url, ArrayList<GatewayInfo> gateways, ArrayList<Beacon> beacons) throws MalformedURLException
	{
		this.srid = srid;
		this.name = name;
		discoveryUrl = new URL(url);
		this.gateways = gateways;
		this.beacons = beacons;
	}

	/**
	 * Returns the first gateway flagged default, or null when there is none, for example when the
	 * record listed no gateways.
	 */
	public GatewayInfo getDefaultGateway()
	{
		GatewayInfo defaultGateway = null;
		for (GatewayInfo gw : gateways)
		{
			if (gw.bDefault == true)
			{
				defaultGateway = gw;
				break;
			}
		}

		return defaultGateway;
	}
}
