package com.pelvaro.authmanagerlite;

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;

import okhttp3.OkHttpClient;

/**
 * What the host app hands to AuthManagerLite at start-up (AMLModule.init): its store, OIDC and
 * HTTP settings, and the hooks through which AML reports events and log-outs. Written in Java so
 * that Kotlin implementers may declare the nullability of each answer themselves.
 */
public interface IAMLClientDependency {

    String getActiveStoreUrl();

    OIDCConfiguration getOIDCConfiguration(String storeUrl);

    OkHttpClient.Builder getOkHttpClientBuilder();

    IHttpAMLCookieJarProvider getOkHttpCookieJarProvider();

    String getUserAgent();

    /** @return whether to sign in through a web view instead of a custom tab; null means no */
    Boolean leverageWebViewForAuthLogin();

    void onEvent(String event);

    void onLoggedOut(String storeUrl);

    /** @return the host's value of a feature setting; a host with no settings keeps the default */
    default Object getConfiguration(String featureName, Object defaultValue) {
        return defaultValue;
    }

    /** @return the customer (tenant) id, or null when the host has none */
    default String getCustomerId() {
        return null;
    }

    default boolean isDevicePostureServiceEnabled() {
        return false;
    }
}
