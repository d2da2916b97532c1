/*
 * Bundles a context, handler, access gateway and authentication result so a task can receive them
 * as one object; all fields are public and reassignable.
 */
package com.pelvaro.client.pnagent.asynctasks.parameters;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;

/**
 * Parameters of the AccessGatewayClearSessionState task.
 */
public class AccessGatewayClearSessionStateParams {

	public Context		context;
	public Handler		handler;
	public AccessGateway accessGateway;
	public AgAuthResult	authResult;

	/**
	 * Stores each argument as given, with no null checks.
	 */
	public AccessGatewayClearSessionStateParams(Context context, Handler handler, AccessGateway accessGateway, AgAuthResult authResult) {
		this.context = context;
		this.handler = handler;
		this.accessGateway = accessGateway;
		this.authResult = authResult;
	}
}
