/*
 * Holds the inputs for downloading a file for a published application: token, gateway
 * authentication info, the app and the Android context.
 */
package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import android.content.Context;

import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.pnagent.PublishedApplication;

public class DSDownloadMAMFileParams
{
	public String           resourcesToken;
	public String			userName;
	public char				password[];
	public String			domain;
	public AGAuthenticationInfo agAuthInfo;
	public PublishedApplication	app;
	public Context 			context;

	public DSDownloadMAMFileParams(
			String resourcesToken,
			AGAuthenticationInfo agAuthInfo,
			String m_userName,
			char[] m_password,
			String m_domain,
			PublishedApplication app,
			Context context)
	{
		// Only these four fields are assigned, so userName, password and domain stay null unless
		// they are set after construction.
		this.resourcesToken = resourcesToken;
		this.agAuthInfo = agAuthInfo;
		this.app = app;
		this.context = context;
	}
}
