/*
 * Result of downloading an account record. It holds the parsed accounts, the user's credentials
 * and domain, a description, the gateway and store information, and whether a smart card is used.
 * The accounts list starts empty rather than null.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks.results;

import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountInfo;
import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;

import java.util.ArrayList;

public class DSDownloadAccountRecordResult extends DeliveryServicesResult
{
	public ArrayList<AccountInfo> m_accountRecords = new ArrayList<AccountInfo>();
	public String m_username;
	public String m_password;
	public String m_domain;
	public String m_description;
	public AccessGatewayInformation m_agInfo;
	public StorefrontInformation m_dsInfo;
	public boolean m_buseSmartcard;
}
