/*
 * Groups five optional service endpoints, where a null field means that endpoint was not supplied.
 */
package com.pelvaro.client.deliveryservices.devicemanagement;

import com.pelvaro.client.deliveryservices.endpointservice.Endpoint;

public class DeviceManagementEndpoints
    {
        public Endpoint deviceRegistrationServiceEndpoint;
        public Endpoint policyServiceEndpoint;
        public Endpoint staTicketServiceEndpoint;
        public Endpoint keyManagementServiceEndpoint;
		public Endpoint sharefileTokenServiceEndpoint;

        /**
         * Returns true only when all five endpoints are null; one non-null endpoint makes it
         * false. A new endpoint field must also be added to this check.
         */
        public boolean isEmpty()
            {
                boolean bEmpty = true;

                if (   deviceRegistrationServiceEndpoint != null
                    || policyServiceEndpoint != null
                    || staTicketServiceEndpoint != null
                    || keyManagementServiceEndpoint != null
					|| sharefileTokenServiceEndpoint != null)
                    {
                        bEmpty = false;
                    }

                return bEmpty;
            }
    }
