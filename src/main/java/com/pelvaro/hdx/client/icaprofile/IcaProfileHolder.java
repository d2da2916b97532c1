package com.pelvaro.hdx.client.icaprofile;

/**
 * An IcaProfile over a base Profile: keys it does not hold itself are read from the base.
 */
public class IcaProfileHolder extends IcaProfile {

    private final Profile base;

    public IcaProfileHolder(Profile base) {
        this.base = base;
    }

    @Override
    public String getProperty(String key) {
        String value = super.getProperty(key);
        return value == null && base != null ? base.getProperty(key) : value;
    }
}
