/*
 * Holds the storefront information, ticket service URL and app ID that DSGetSTATokenTask reads
 * when it requests a ticket.
 */
package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import com.pelvaro.client.authmanager.storefront.StorefrontInformation;

public class DSGetSTATicketParams
{
    /**
     * The task dereferences this field's token, device info and gateway info, so it must be set.
     */
    public StorefrontInformation m_dsInfo = null;
    public String m_appId;
    public String m_STATicketServiceUrl;

    @SuppressWarnings("javadoc")
    public DSGetSTATicketParams(StorefrontInformation dsInfo, String STATicketServiceUrl, String appId)
    {
        super();
        m_dsInfo = dsInfo;
        m_STATicketServiceUrl = STATicketServiceUrl;
        m_appId = appId;
    }
}
