package com.pelvaro.client.deliveryservices.policies.parser;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedAppHelper.PolicyCheck;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;
import com.pelvaro.client.deliveryservices.policies.parser.AppPolicies.PolicyType;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import org.xml.sax.SAXException;

/**
 * Evaluates parsed policies against the device and records the first failing policy type, checked
 * in order: rooted, Wi-Fi only, internal network, allowed Wi-Fi list.
 */
public class PolicyParserCallback implements IPoliciesParserCallback
{
	private ProfileData m_ProfileData;
	private boolean m_bInCompatibleVersion;
	private Context m_Context;
	/**
	 * Stays NONE if onPoliciesParsed is never called, for example after an incompatible schema
	 * version, so isPolicyCheckFailed then returns false.
	 */
	private PolicyType m_policyFailed = PolicyType.NONE;
	private String[] m_allowedNetworksList;
	
	public PolicyParserCallback(Context context, ProfileData profileData)
	{
		m_Context = context;
		m_ProfileData = profileData;
	}
	
	public void onInCompatibleSchemaVersion()
	        throws SAXException
	{
		m_bInCompatibleVersion = true;		
	}

	public void onPoliciesParsed(AppPolicies policies)
	        throws SAXException
	{
		// The checks form an else chain, so only the first failure is recorded, and later checks
		// do not run after it.
		if (policies.getBlockJailBrokenDevices() && PolicyCheck.isRooted())
		{
			m_policyFailed = PolicyType.ROOTED_DEVICE_CHECK;
		}
		else if (policies.getWifiOnly() && !PolicyCheck.isWifiConnected(m_Context))
		{
			m_policyFailed = PolicyType.WIFI_ONLY;
		}
		else
		{
			NetworkLocation networkLoc = m_ProfileData.m_dsInfo.networkLocation;
			
			if (policies.getRequireInternalNetwork() && networkLoc != NetworkLocation.Inside)
			{
				m_policyFailed = PolicyType.REQUIRE_INTERNAL_NETWORK;
			}
			else
			{
				String[] allowedNetworks = policies.getInternalWifiNetworks();
				if (allowedNetworks != null)
				{
					// The allowed network list is enforced only when the location is Inside;
					// outside the internal network it never fails.
					if ((networkLoc == NetworkLocation.Inside) && !PolicyCheck.isOnAuthorizedInternalWifiNetwork(m_Context, allowedNetworks))
					{
						m_policyFailed = PolicyType.REQUIRE_INTERNAL_NETWORK_LIST;
						// Kept only for this failure so the caller can show which networks are
						// allowed; otherwise it stays null.
						m_allowedNetworksList = allowedNetworks;
					}
				}
			}
		}
	}
	
	
	/*
	 * returns true if policy check failed
	 */
	public boolean isPolicyCheckFailed()
	{
		return (m_policyFailed != PolicyType.NONE);
	}
	
	/*
	 * Return the PolicyType that failed 
	 * 
	 * Note: This gets valid results only after the policies have been parsed
	 */
	public PolicyType getPolicyFailed()
	{
		return m_policyFailed;
	}
	
	/*
	 * Convenience method to get Allowed network SSID list
	 */
	public String[] getAllowedNetworksList()
	{
		return m_allowedNetworksList;
	}
	
	/*
	 * returns true if its incompatible version else false
	 * 
	 * Note: This gets valid results only after the policies have been parsed
	 */
	public boolean isInCompatibleVersion()
	{
		return m_bInCompatibleVersion;
	}
}
