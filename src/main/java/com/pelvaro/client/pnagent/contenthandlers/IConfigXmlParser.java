/*
 * Read-only view of settings taken from a configuration document: enumeration, launch, smartcard
 * and change-password URLs, plus password and server-type flags.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import java.net.URL;

public interface IConfigXmlParser
{
    public URL getLaunchURL();

    public URL getEnumURL();
    
    public URL getConfigURL();
    
    public URL getChangePasswordURL();
    
    public boolean isPasswordSaveAllowed();

    public boolean isPasswordChangeAllowed();

    public boolean isJspServer();
    
    public URL getSCLaunchURL();

    public URL getSCEnumURL();
}
