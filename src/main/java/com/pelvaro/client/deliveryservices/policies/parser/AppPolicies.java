/*
 * Holds the policy values parsed for one app. Its defaults stand for any policy element the
 * document omits: jailbroken devices are blocked, and Wi-Fi-only and internal-network requirements
 * are off.
 */
package com.pelvaro.client.deliveryservices.policies.parser;

import android.text.TextUtils;

public class AppPolicies
{
	public String m_PolicySchemaVersion;
	private boolean m_bBlockJailBrokenDevices = true;
	private boolean m_bWifiOnly = false;
	private boolean m_bRequireInternalNetwork = false;
	private String m_InternalWifiNetworks;
	
	public enum PolicyType
	{
		NONE,
		ROOTED_DEVICE_CHECK,
		WIFI_ONLY,
		REQUIRE_INTERNAL_NETWORK,
		REQUIRE_INTERNAL_NETWORK_LIST
	}
	
	public void setBlockJailBrokenDevices(boolean val)
	{
		m_bBlockJailBrokenDevices = val;
	}
	
	public boolean getBlockJailBrokenDevices()
	{
		return m_bBlockJailBrokenDevices;
	}
	
	public void setWifiOnly(boolean val)
	{
		m_bWifiOnly = val;
	}
	
	public boolean getWifiOnly()
	{
		return m_bWifiOnly;
	}
	
	public void setRequireInternalNetwork(boolean val)
	{
		m_bRequireInternalNetwork = val;
	}
	
	public boolean getRequireInternalNetwork()
	{
		return m_bRequireInternalNetwork;
	}
	
	public void setInternalWifiNetworks(String val)
	{
		m_InternalWifiNetworks = val;
	}
	
	/**
	 * Returns null for a null or empty list, otherwise the comma-split names untrimmed: "a, b,"
	 * gives ["a", " b"], since String.split drops trailing empty entries.
	 */
	public String[] getInternalWifiNetworks()
	{
		if (TextUtils.isEmpty(m_InternalWifiNetworks))
			return null;
		
		return m_InternalWifiNetworks.split(",");
	}
}
