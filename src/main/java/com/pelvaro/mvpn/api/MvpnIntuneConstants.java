package com.pelvaro.mvpn.api;

public class MvpnIntuneConstants {
	/*
	 * Client id and resource of the multi-tenant Azure Active Directory (AAD) application.
	 */

	public static final String NSG_MULTI_TENANT_AAD_CLIENT_ID = "YOUR_AAD_CLIENT_ID";
	public static final String NSG_MULTI_TENANT_AAD_RESOURCE = "https://aad-tenant.example/YOUR_AAD_RESOURCE_ID"; 
}
