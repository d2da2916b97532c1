package com.pelvaro.hdx.client.util;

/**
 * String key that compares without regard to case while keeping the original text for toString.
 */
public class CaseInsensitiveKey implements Cloneable {

    private final String original;
    private final String upperKey;

    /**
     * Create the key based on a String.
     * 
     * @param key
     *            A String
     */
    public CaseInsensitiveKey(String key) {
        original = key;
        // Interning lets equals compare the upper-case forms by reference. A null key throws here.
        upperKey = key.toUpperCase().intern();
    }

    /**
     * Check if this key is equal to another object.
     * 
     * @param o
     *            Object to check equality
     * @return true if this is equal to o
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof CaseInsensitiveKey) {
            return upperKey == ((CaseInsensitiveKey) o).upperKey;
        } else if (o instanceof String) {
            // Equal to a String that matches ignoring case, but String.equals never returns true
            // back, so the two should not be mixed as keys in one map.
            return ((String) o).equalsIgnoreCase(upperKey);
        } else {
            return false;
        }
    }

    /**
     * Generate a hash code on this key
     * 
     * @return This objects hashCode()
     */
    @Override
    public int hashCode() {
        return upperKey.hashCode();
    }

    /**
     * The original String value from which this key was based
     * 
     * @return The String value from which this key was based
     */
    @Override
    public String toString() {
        return original.toString();
    }
}
