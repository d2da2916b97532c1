/*
 * Immutable outcome of AccountValidator.validateAddress: the detected server-type constant, the
 * URL where that type was found (possibly a store or Web Interface address rather than the input),
 * and store discovery data, which is null unless the store probe ran.
 */
package com.pelvaro.client.validator;

import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesAutoDetectionResult;

import java.net.URL;

public class ValidationResult
{
    public final int serverType;
    public final URL url;
    public final DeliveryServicesAutoDetectionResult dsStoreInformation;

    public ValidationResult(int serverType, URL url, DeliveryServicesAutoDetectionResult dsStoreInformation)
    {
        this.serverType = serverType;
        this.url = url;
        this.dsStoreInformation = dsStoreInformation;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ValidationResult { ");
        builder.append("serverType=");
        builder.append(this.serverType);
        builder.append(", url=");
        // Prints "null" for absent fields so logging a failed validation cannot throw.
        builder.append(this.url != null ? this.url.toString() : "null");
        builder.append(", dsStoreInformation=");
        builder.append(this.dsStoreInformation != null ? this.dsStoreInformation.toString() : "null");
        builder.append(" }");
        return builder.toString();
    }
}
