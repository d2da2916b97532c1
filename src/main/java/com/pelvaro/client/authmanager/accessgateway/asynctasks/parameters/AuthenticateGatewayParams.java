/*
 * Holds the per-run inputs for gateway authentication: Android context, handler and target.
 */
package com.pelvaro.client.authmanager.accessgateway.asynctasks.parameters;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.client.authmanager.accessgateway.AccessGateway;

public class AuthenticateGatewayParams
{
	public Context context;
	public Handler handler;
	public AccessGateway.AuthenticationTarget authTarget;
	
	public AuthenticateGatewayParams(Context context,Handler handler, AccessGateway.AuthenticationTarget authTarget)
	{
		this.context = context;
		this.handler = handler;
		this.authTarget = authTarget;
	}
	
	@Override
	public String toString()
	{
		// Reports only the target's enum name, so a null authTarget throws NullPointerException
		// here.
		return authTarget.name();
	}
}
