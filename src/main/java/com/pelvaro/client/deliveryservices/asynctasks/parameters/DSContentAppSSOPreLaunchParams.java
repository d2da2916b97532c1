package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.pnagent.PublishedApplication;

/**
 * Bundles the inputs for a ContentAppSSO pre-launch task. Fields are public and mutable, so
 * whoever runs the task reads them directly.
 */
public class DSContentAppSSOPreLaunchParams
{
	public StorefrontInformation					dsInfo 			= null;
	public PublishedApplication					app;
	public String									prelaunchServiceUrl;
	/**
	 * Stays null unless the constructor is given a launch URL.
	 */
	public String									contentAppUrl 	= null;
	public boolean									isVPNRequired	= false;
	public Context									context;

	/** Constructor to represent parameters required to do ContentAppSSO prelaunch implementation
	 * @param dsInfo
	 *            The {@link StorefrontInformation} containing information regarding the storefront which is contacted
	 * @param app
	 *            The {@link PublishedApplication} that needs to be launched
	 * @param prelaunchServiceUrl
	 *            The URL for the ContentAppSSO pre-launch service to be contacted
	 * @param contentAppUrl
	 *            The URL that needs to be launched
	 * @param isVpnRequired
	 *            Whether a VPN connection is mandatory for the operation to succeed
	 * @param context
	 *            The Android context
	 */
	public DSContentAppSSOPreLaunchParams(StorefrontInformation dsInfo, PublishedApplication app,
			String prelaunchServiceUrl, String contentAppUrl, boolean isVpnRequired, Context context)
	{
		this.dsInfo = dsInfo;
		this.app = app;
		this.prelaunchServiceUrl = prelaunchServiceUrl;
		this.contentAppUrl = contentAppUrl;
		// The parameter name uses different casing (isVpnRequired); this field keeps the VPN flag.
		this.isVPNRequired = isVpnRequired;
		this.context = context;
	}
}
