package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

/**
 *   Given an AMUrl, username and realm determines whether VPN is targeted by the URL and provides the path of the VPN configuration file.
 */
public interface VpnSupport
{
	/**
	 * Holds the result of getVpnInfo. The no-argument constructor leaves the VPN flag false and
	 * the configuration file location null.
	 */
	public static class VpnInfo
	{
		public VpnInfo() {}
		public VpnInfo(boolean vpnCapable, String vpnConfigFileLocation)
		{
			m_vpnCapable = vpnCapable;
			m_vpnConfigFileLocation = vpnConfigFileLocation;
		}
		boolean m_vpnCapable;
		String m_vpnConfigFileLocation;
	}

	public VpnInfo getVpnInfo(AMUrl url, String userid, String realm) throws AuthManException; 
}
