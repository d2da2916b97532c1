package com.pelvaro.client.Receiver.repository.stores.documents;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Account entry. The services list and the properties map are created lazily and stay null until
 * something is first added, so callers of the getters must check for null.
 */
public class Account {
    private String contentHash;
    private String description;
    private String id;
    private String name;
    private boolean published;
    private AccountDocument.UpdaterTye updateType;
    private ArrayList services = null;
    private Map properties = null;

    /**
     * Put a property which is a key value string into a map.
     *
     * @param key   the property key
     * @param value the property value
     */
    public void putProperty(String key, String value) {
        if (properties == null) {
            // ArrayMap keeps the memory footprint small for the few properties an account usually
            // has. A repeated key replaces the earlier value.
            properties = new ArrayMap();
        }
        properties.put(key, value);
    }

    /**
     * Add a service to the account list.
     *
     * @param service The service value to add
     */
    public boolean addService(AnnotatedService service) {
        if (services == null) {
            services = new ArrayList();
        }
        // Duplicates are kept, and the call always returns true for an ArrayList.
        return services.add(service);
    }

    /**
     * @return The services of this account, or null if none were added.
     */
    public ArrayList getServices() {
        return services;
    }

    /**
     * @return The name of the account
     */
    public String getName() {
        return name;
    }

    /**
     * Get the properties of this account.
     *
     * @return The properties list, or null if none were added
     */
    public Map getProperties() {
        return properties;
    }

    /**
     * Returns true if this account is marked as published.
     */
    public boolean isPublished() {
        return published;
    }

    /**
     * @param contentHash Set the content hash for this account
     */
    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    /**
     * @param description Sets the description of this account
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param id Sets the account id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param name Set the account name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param isPublished Set the account published state
     */
    public void setPublished(boolean isPublished) {
        this.published = isPublished;
    }

    /**
     * @param updateType The update type attribute defining how the update should be done to get fresh account data.
     */
    public void setUpdateType(String updateType) {
        // The string is parsed through AccountDocument.UpdaterTye.fromString and stored as the
        // parsed value.
        this.updateType = AccountDocument.UpdaterTye.fromString(updateType);
    }

    @Override
    public String toString() {
        final String NL = "\n";
        StringBuilder buffer = new StringBuilder();
        buffer.append("Account{");
        buffer.append("mId='").append(id).append('\'');
        buffer.append(", mName='").append(name).append('\'');
        buffer.append(", mIsPublished=").append(published);
        buffer.append(", mContentHash=").append(contentHash);
        buffer.append(", mDescription='").append(description).append('\'');
        buffer.append(", mUpdateType=").append(updateType).append(NL);


        if (services != null) {
            for (Object service2 : services) {
                AnnotatedService service = (AnnotatedService) service2;
                buffer.append(service.toString());
            }
        }

        if (properties != null) {
            Set keys = properties.keySet();
            for (Object key2 : keys) {
                String key = (String) key2;
                buffer.append(key).append(":").append((String) properties.get(key)).append(NL);
            }
        }

        buffer.append('}');
        return buffer.toString();
    }
}
