/*
 * Delivery services result that adds the ticket token, which is null until set.
 */
package com.pelvaro.client.deliveryservices.asynctasks.results;

public class DSSTATicketResult extends DeliveryServicesResult
{
    public String m_token = null;

    public DSSTATicketResult()
    {
        super();
    }

}
