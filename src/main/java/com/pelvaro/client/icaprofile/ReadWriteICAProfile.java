package com.pelvaro.client.icaprofile;

/**
 * Read/write access to an ICA profile. An ICAProfile is a mutable set of
 * property tuples (meta-section, section, key, value).
 * @see ReadableICAProfile
 */
public interface ReadWriteICAProfile extends ReadableICAProfile {
    /**
     * Add, modify, or remove a property in the ICA profile.
     * Changes are not made permanent unless flush() is called.
     *
     * @param key  key of the property.
     * @param value value for the property. Null value indicates property
     *              should be removed.
     */
    public void putProperty(String key, String value);

    /**
     * Add, modify, or remove a property in the ICA profile.
     * Changes are not made permanent unless flush() is called.
     *
     * @param metaName the meta-section name.
     * @param sectionName the section name.
     * @param key key of the property.
     * @param value value for the property. Null value indicates property
     *              should be removed within meta-section|section level.
     * @param inheritable true if property can be inherited
     */
    public void putProperty(String metaName, String sectionName,
		            String key, String value, boolean inheritable);

    /**
     * Remove a property from the ICA profile (if it exists).
     * @param key the property name
     * @see #putProperty(String inputKey, String value)
     */
    public void removeProperty(String key);

    /**
     * Remove a property from the ICA profile (if it exists).
     * @param metaName the meta-section name.
     * @param sectionName the section name.
     * @param key key of the property.
     * @param removeSources true if sources should be removed too
     */
    public void removeProperty(String metaName, String sectionName,
			       String key, boolean removeSources);

    /**
     * Flush any changes which have been made with putProperty() and
     * removeProperty() to persistent storage.
     */
    public void flush();
}
