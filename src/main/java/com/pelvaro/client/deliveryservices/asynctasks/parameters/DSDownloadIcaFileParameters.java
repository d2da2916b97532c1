/*
 * Carries the inputs for fetching an ICA launch file as public fields that the constructor fills
 * once: service URLs and token, gateway authentication info, user credentials, the app and its
 * launch options.
 */
package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.pnagent.PublishedApplication;

public class DSDownloadIcaFileParameters {
	public String           resourcesToken;
	public String           resourcesServiceUrl;
	public AGAuthenticationInfo agAuthInfo;
	public PublishedApplication app;
	public String           longCmdLine;
	public boolean          bRespectLongCmdLine;
	public boolean          bFtaAppLaunch;
	public String           cdmFtaMountPoint;
	public String           launchUrl;
	public String           resourceDetailUrl;
	public boolean          bUsingSmartCard;
	
	public String           androidReceiverID;
    public String           userName;
    /**
     * The constructor stores the caller's array reference rather than a copy, so any later change
     * the caller makes to that array also shows here.
     */
    public char[]           password;
    public String           domain;


	/**
	 * The argument order differs from the field order, dsLaunchURL goes into launchUrl and
	 * androidReceiverDeviceId into androidReceiverID, and swapping two neighbouring String
	 * arguments still compiles.
	 */
	public DSDownloadIcaFileParameters(String resourcesServiceUrl, String resourcesToken,
			AGAuthenticationInfo agAuthInfo, String androidReceiverDeviceId,
			String m_userName, char[] m_password, String m_domain,
			PublishedApplication app, String dsLaunchURL, String resourceDetailUrl,
			String longCmdLine, boolean bRespectLongCmdLine, boolean bFtaAppLaunch,
			String cdmFtaMountPoint, boolean bUsingSmartCard) {
		this.resourcesServiceUrl = resourcesServiceUrl;
		this.resourcesToken = resourcesToken;
		this.agAuthInfo = agAuthInfo;
		this.androidReceiverID = androidReceiverDeviceId;
		this.userName = m_userName;
		this.password = m_password;
		this.domain = m_domain;
		this.app = app;
		this.launchUrl = dsLaunchURL;
		this.resourceDetailUrl = resourceDetailUrl;
		this.longCmdLine = longCmdLine;
		this.bRespectLongCmdLine = bRespectLongCmdLine;
		this.bFtaAppLaunch = bFtaAppLaunch;
		this.cdmFtaMountPoint = cdmFtaMountPoint;
		this.bUsingSmartCard = bUsingSmartCard;
	}
}
