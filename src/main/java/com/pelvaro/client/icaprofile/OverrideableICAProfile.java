/*
 * Layers a writable property store over a base profile: getProperty returns the value stored in
 * this layer and asks the base profile only when that value is null.
 */
package com.pelvaro.client.icaprofile;

public class OverrideableICAProfile extends LightweightICAProfile
{
    public OverrideableICAProfile(ReadableICAProfile baseProfile)
    {
        m_baseProfile = baseProfile;
    }

    public String getProperty(String key)
    {
        String result = super.getProperty(key);
        if(result == null)
        {
            result = m_baseProfile.getProperty(key);
        }

        return result;
    }

    private final ReadableICAProfile m_baseProfile;
}
