/*
 * Fixed path suffixes that are joined to a server's protocol, host and port to form discovery and
 * account-service URLs.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks;

public class AccountServicePaths
{
    public static final String AG_ACCOUNT_SERVICE_SUFFIX = "/AGServices/discover";
    public static final String SF_ACCOUNT_SERVICE_SUFFIX = "/Citrix/Roaming/accounts";
    public static final String AGEE_INDEX_PAGE_SUFFIX = "/vpn/index.html";
}
