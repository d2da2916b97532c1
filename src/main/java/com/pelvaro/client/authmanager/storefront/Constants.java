/*
 * Shared HTTP header names and values for building requests: a wildcard Accept value, the Accept,
 * Content-Type, Authorization and Accept-Language header names, and two scheme prefix strings.
 */
package com.pelvaro.client.authmanager.storefront;

public class Constants {

    public final static String ACCEPT_ALL = "*/*";

    public final static String ACCEPT = "ACCEPT";
    public final static String CITRIX = "Citrix";
    public final static String CITRIXAUTH = "CitrixAuth";
    public final static String CONTENTYPE = "Content-Type";

    public final static String AUTHORIZATION = "Authorization";
    public final static String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
}
