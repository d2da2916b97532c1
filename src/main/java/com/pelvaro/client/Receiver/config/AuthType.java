package com.pelvaro.client.Receiver.config;

/**
 * How a gateway signs the user on. The ordinal is saved with each gateway (StoreListTable), and
 * the store edit screen lists the types in this order, UNKNOWN left out.
 */
public enum AuthType {
    SMS,
    GATEWAY_KNOWS,
    RSA,
    CERT_AND_DOMAIN,
    CERT_AND_RSA,
    DOMAIN,
    DOMAIN_AND_RSA,
    NONE,
    CERT,
    UNKNOWN
}
