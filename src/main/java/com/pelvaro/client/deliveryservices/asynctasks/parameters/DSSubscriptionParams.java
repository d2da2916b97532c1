/*
 * Collects the inputs for a subscription request on one application row: service URL, token,
 * gateway authentication info, update mode and type, and the Android context.
 */
package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;

public class DSSubscriptionParams
{
	public String              resourcesToken;
	public String              resourcesServiceUrl;
	public AGAuthenticationInfo agAuthInfo;
    public int                 appRowId;
    public String              updateMode;
    public String              updateType;
    public Context             context;
    /**
     * The constructor never sets this flag, so it stays false unless it is assigned after
     * construction.
     */
    public boolean			   bDisplayProgress;


	/**
	 * updateType comes before updateMode in the parameter list, but the fields are declared the
	 * other way round; both are Strings, so mixing them up still compiles.
	 */
	public DSSubscriptionParams(
			String              resourcesServiceUrl,
			String              resourcesToken,
			AGAuthenticationInfo agAuthInfo,
            int                 appRowId,
            String              updateType,
            String              updateMode,
            Context             context)
	{
		this.resourcesServiceUrl = resourcesServiceUrl;
		this.resourcesToken = resourcesToken;
		this.agAuthInfo = agAuthInfo;
        this.appRowId = appRowId;
        this.updateMode = updateMode;
        this.updateType = updateType;
		this.context = context;
	}
	
	
}
