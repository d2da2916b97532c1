/*
 * Collects the stores found by auto-detection. The list reference is final but the list itself is
 * mutable and is filled by DeliveryServicesAutoDetection.
 */
package com.pelvaro.client.deliveryservices.utilities;

import java.util.ArrayList;

public class DeliveryServicesAutoDetectionResult {
    public final ArrayList<StoreInformation> stores = new ArrayList<StoreInformation>();

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        // Each entry is padded by a space on both sides, so two stores print as "[ a  b ]" and an
        // empty list prints as "[]".
        for (StoreInformation storeInformation : stores) {
            sb.append(" ");
            sb.append(storeInformation.toString());
            sb.append(" ");
        }

        sb.append("]");
        return sb.toString();
    }
}
