/*
 * Keeps profile properties in a HashMap with no backing storage, guarded by this object's lock.
 * The sectioned put and remove overloads build one flat key with Property.key and delegate to the
 * single-key methods. They ignore the inheritable and removeSources flags, and take the lock only
 * inside the delegate.
 */
package com.pelvaro.client.icaprofile;

import java.util.HashMap;
import java.util.Map;

/**
 * A profile held in memory only: a null value removes the key, and flush has nothing to write.
 */
public class LightweightICAProfile implements ReadWriteICAProfile
{
    private final Map<String, String> m_properties = new HashMap<String, String>();

    public synchronized String getProperty(String key)
    {
        return m_properties.get(key);
    }

    /**
     * Storing null is the same as removeProperty. getProperty then returns null for that key,
     * exactly as for a key that was never set.
     */
    public synchronized void putProperty(String key, String value)
    {
        if (value == null)
        {
            m_properties.remove(key);
        }
        else
        {
            m_properties.put(key, value);
        }
    }

    public void putProperty(String metaName, String sectionName, String key, String value, boolean inheritable)
    {
        putProperty(Property.key(metaName, sectionName, key), value);
    }

    public synchronized void removeProperty(String key)
    {
        m_properties.remove(key);
    }

    /**
     * removeSources has no effect here, because a memory-only profile keeps no sources apart from
     * its single map.
     */
    public void removeProperty(String metaName, String sectionName, String key, boolean removeSources)
    {
        removeProperty(Property.key(metaName, sectionName, key));
    }

    public void flush()
    {
    }
}
