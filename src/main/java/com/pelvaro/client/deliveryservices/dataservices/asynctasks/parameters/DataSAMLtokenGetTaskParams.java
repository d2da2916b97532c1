/*
 * Bundles the inputs for one SAML token fetch: the resource URL, the delivery service information,
 * the DataClient that performs the request and the device id. All four are public fields assigned
 * directly by the constructor.
 */
package com.pelvaro.client.deliveryservices.dataservices.asynctasks.parameters;

import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.dataservices.DataClient;

public class DataSAMLtokenGetTaskParams
    {
        public DataClient dataClient;
        public String resourceUrl;
        public StorefrontInformation dsInfo;
        public String deviceId;

        public DataSAMLtokenGetTaskParams(String resourceUrl, StorefrontInformation dsInfo, DataClient dataClient, String deviceId)
            {
                this.resourceUrl = resourceUrl;
                this.dsInfo = dsInfo;
                this.dataClient = dataClient;
                this.deviceId = deviceId;
            }

    }
