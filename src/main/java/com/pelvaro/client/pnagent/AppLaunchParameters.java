/*
 * Plain holder for the values a launch needs: the published application, user credentials with the
 * password kept as a char array, a long command line and its flag, gateway information, a config
 * parser and a mount point.
 */
package com.pelvaro.client.pnagent;

import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.pnagent.contenthandlers.IConfigXmlParser;

public class AppLaunchParameters
{
    public PublishedApplication app;
    public boolean bRespectLongCmdLine;
    public boolean bLaunchedFromExternalComponent;
    public boolean bFtaAppLaunch;
    public boolean bUsingSmartCard;
    public char password[];
    public String domain;
    public String userName;
    public String longCmdLine;
    public AccessGatewayInformation agInfo;
    public IConfigXmlParser configXmlParser;
    public String cdmFtaMountPoint;
}
