/*
 * Bundles what a resources request needs into public fields that the constructor sets once:
 * service URL, token, gateway authentication info, a profile database with a profile id, and the
 * Android context.
 */
package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class DSResourcesTaskParams
{
	public String              resourcesToken;
	public String              resourcesServiceUrl;
	public AGAuthenticationInfo agAuthInfo;
	public int                 profileId;
	public ProfileDatabase     db;
	public Context             context;


	/**
	 * The URL comes before the token here, which is the reverse of the field order; both are
	 * Strings, so swapping them is not caught by the compiler.
	 */
	public DSResourcesTaskParams(
			String              resourcesServiceUrl,
			String              resourcesToken,
			AGAuthenticationInfo agAuthInfo,
			ProfileDatabase     db,
			int                 profileId,
			Context             context)
	{
		this.resourcesServiceUrl = resourcesServiceUrl;
		this.resourcesToken = resourcesToken;
		this.agAuthInfo = agAuthInfo;
		this.db = db;
		this.profileId = profileId;
		this.context = context;
	}
}
