/*
 * Holds the shared key string "Certificate" as a single constant.
 */
package com.pelvaro.client.authmanager.storefront;

public class CertificateConstants {
    public static final String CERTIFICATE = "Certificate";
}
