/*
 * Holds an HTTP client, a store URL and an AGAuthenticationInfo in public fields so the three can
 * be passed as one parameter object; the constructor stores the references as given, without
 * checks.
 */
package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;

import org.apache.http.client.HttpClient;

public class DSConfigAndEndpointTaskParams {

    public HttpClient         httpClient;
    public String             storeUrl;
    public AGAuthenticationInfo agInfo;

    public DSConfigAndEndpointTaskParams(HttpClient httpClient, String storeUrl, AGAuthenticationInfo agInfo)
    {
        this.httpClient = httpClient;
        this.storeUrl = storeUrl ;
        this.agInfo = agInfo;
    }
}
