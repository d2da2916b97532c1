/*
 * Holds the outcome of a sign-in discovery: a result type string, the URI, an optional user name
 * and URI match, plus a store name that can be set after creation.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

public class DiscoverySignInData {

    private final String resultType;
    private final String uri;
    private final String userName;
    private final String uriMatch;
    /**
     * The only mutable field, left null until setMandatedStoreToConfigure is called; toString
     * omits it.
     */
    private String mandatedStoreToConfigure = null;

    private DiscoverySignInData(
            String resultType,
            String uri,
            String userName,
            String uriMatch
    ) {
        this.resultType = resultType;
        this.uri = uri;
        this.userName = userName;
        this.uriMatch = uriMatch;
    }

    /**
     * Error result with an empty URI and null user name and match.
     */
    public static DiscoverySignInData empty() {
        return new DiscoverySignInData("auto_configuration_store_error",
                "", null, null);
    }

    public static DiscoverySignInData ofUri(String uri) {
        return new DiscoverySignInData("no_discovery_performed",
                uri, null, null);
    }

    /**
     * No null checks here: a null uri makes getUri throw NullPointerException because it trims
     * unconditionally, whereas getUserName returns null for a null name.
     */
    public static DiscoverySignInData of(
            String resultType,
            String uri,
            String userName,
            String uriMatch
    ) {
        return new DiscoverySignInData(resultType, uri, userName, uriMatch);
    }

    public String getDiscoveryType() {
        return this.resultType;
    }

    public String getMandatedStoreToConfigure() {
        return mandatedStoreToConfigure;
    }

    public String getUri() {
        return this.uri.trim();
    }

    public String getUriMatch() {
        return this.uriMatch;
    }

    public String getUserName() {
        return this.userName != null ? this.userName.trim() : null;
    }

    public void setMandatedStoreToConfigure(String storeToProvision) {
        this.mandatedStoreToConfigure = storeToProvision;
    }

    @Override
    public String toString() {
        return "DiscoverySignInData{" +
                "resultType='" + resultType + '\'' +
                ", uri='" + uri + '\'' +
                ", userName='" + userName + '\'' +
                ", uriMatch='" + uriMatch + '\'' +
                '}';
    }
}
