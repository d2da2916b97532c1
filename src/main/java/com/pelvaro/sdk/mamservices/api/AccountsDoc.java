/*
 * Holds the accounts document as a tree: accounts hold details, and details carry services and
 * metadata, where metadata holds plugins, trust settings and name-value properties. The lookups
 * walk each account's details in order and read only the properties in the details-level metadata;
 * the metadata on individual services is not searched. copyClientProperties copies every such
 * property, while getProperty stops at the first name match. FIPS mode, the registration URL and
 * the OIDC settings all come from that first match.
 */
package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The accounts document: each account with its details, the store services they annotate and
 * their metadata (plugins, trust settings, properties).
 */
public class AccountsDoc implements Serializable {
    /**
     * The list starts empty and getAccounts returns it as is, so callers fill it through that
     * reference; the field itself never changes.
     */
    private final List<Account> accounts = new ArrayList<Account>();

    public List<Account> getAccounts() {
        return accounts;
    }

    /** Puts the accounts' record properties into the given client properties. */
    public void copyClientProperties(Map<String, String> clientProperties) {
        // put overwrites an earlier value under the same name, so the last record wins here,
        // whereas getProperty returns the first.
        for (Account account : accounts) {
            // Each account must have a non-null details list, since it is iterated without a
            // check.
            for (AccountDetails details : account.details) {
                if (details.metadata != null && details.metadata.properties != null) {
                    for (AccountRecordProperty property : details.metadata.properties) {
                        clientProperties.put(property.name, property.value);
                    }
                }
            }
        }
    }

    /** The first account record property of this name (the names compare without case), null when none. */
    private String getProperty(String name) {
        for (Account account : accounts) {
            for (AccountDetails details : account.details) {
                if (details.metadata != null && details.metadata.properties != null) {
                    for (AccountRecordProperty property : details.metadata.properties) {
                        // Case is ignored here but not in copyClientProperties: enableFipsMode
                        // matches EnableFIPSMode here, yet the two stay separate keys in the
                        // client map.
                        if (name.equalsIgnoreCase(property.name)) {
                            return property.value;
                        }
                    }
                }
            }
        }
        return null;
    }

    public String getEnableFipsMode() {
        return getProperty("EnableFIPSMode");
    }

    /** The device registration service's URL with the given path appended, null when the accounts give none. */
    public URL getDeviceRegistrationUrl(String path) {
        String base = getProperty("DeviceRegistrationServiceUrl");
        try {
            // The path is appended as plain text: a base ending in /reg and the path /devices give
            // .../reg/devices, so the separating slash must come from one side.
            return base == null ? null : new URL(base + path);
        } catch (MalformedURLException e) {
            // A malformed URL gives null, the same as a missing property, so a caller can't tell
            // the two apart.
            return null;
        }
    }

    /** The workspace's sign-in (OIDC) settings, null when the accounts give no discovery endpoint. */
    public OidcConfiguration getOidcConfiguration() {
        String endpoint = getProperty("OidcDiscoveryEndpoint");
        // Only the endpoint decides whether a configuration is made; its client id may still be
        // null.
        return endpoint == null ? null : new OidcConfiguration(endpoint, getProperty("OidcAthenaClientId"));
    }

    /**
     * An immutable pair of values that getOidcConfiguration builds from the account properties.
     */
    public static class OidcConfiguration implements Serializable {
        private final String oidcDiscoveryEndpoint;
        private final String oidcAthenaClientId;

        public OidcConfiguration(String oidcDiscoveryEndpoint, String oidcAthenaClientId) {
            this.oidcDiscoveryEndpoint = oidcDiscoveryEndpoint;
            this.oidcAthenaClientId = oidcAthenaClientId;
        }

        public String getOidcDiscoveryEndpoint() {
            return oidcDiscoveryEndpoint;
        }

        public String getOidcAthenaClientId() {
            return oidcAthenaClientId;
        }
    }

    /**
     * The fields are final, but the details list is stored as given, so its contents can still
     * change through the caller's reference.
     */
    public static class Account implements Serializable {
        public final String id;
        public final String name;
        public final String description;
        public final boolean published;
        public final String contentHash;
        public final List<AccountDetails> details;

        public Account(String id, String name, String description, boolean published, String contentHash, List<AccountDetails> details) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.published = published;
            this.contentHash = contentHash;
            this.details = details;
        }
    }

    public static class AccountDetails implements Serializable {
        public final String name;
        public final List<ServiceInfo> services;
        public final ServiceMetadata metadata;

        public AccountDetails(String name, List<ServiceInfo> services, ServiceMetadata metadata) {
            this.name = name;
            this.services = services;
            this.metadata = metadata;
        }
    }

    /**
     * A service entry reuses DiscoveryDoc's StoreInfo for its store; STORE is the only service
     * type.
     */
    public static class ServiceInfo implements Serializable {
        public enum ServiceType { STORE }

        public final ServiceType type;
        public final DiscoveryDoc.StoreInfo store;
        public final ServiceMetadata metadata;

        public ServiceInfo(ServiceType type, DiscoveryDoc.StoreInfo store, ServiceMetadata metadata) {
            this.type = type;
            this.store = store;
            this.metadata = metadata;
        }
    }

    public static class ServiceMetadata implements Serializable {
        public final List<String> plugins;
        public final List<TrustSetting> trustSettings;
        public final List<AccountRecordProperty> properties;

        public ServiceMetadata(List<String> plugins, List<TrustSetting> trustSettings, List<AccountRecordProperty> properties) {
            this.plugins = plugins;
            this.trustSettings = trustSettings;
            this.properties = properties;
        }
    }

    public static class TrustSetting implements Serializable {
        // The document's trust values; callers give no names, these two are chosen.
        public enum TrustSettingValueType { Allow, Deny }

        public final String name;
        public final TrustSettingValueType value;

        public TrustSetting(String name, TrustSettingValueType value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class AccountRecordProperty implements Serializable {
        public final String name;
        public final String value;

        public AccountRecordProperty(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
