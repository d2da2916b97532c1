/*
 * Holds an int that can be changed in place, and compares and hashes by its current value.
 */
package com.pelvaro.sdk.cgp.util;

public class MutableInt
{

    public MutableInt(int value)
    {
        this.value = value;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof MutableInt) && ((MutableInt)obj).value == value;
    }

    public int hashCode()
    {
        // Changing the value of an instance stored as a hash key leaves its entry unreachable.
        return value;
    }

    public int intValue()
    {
        return value;
    }

    public void setIntValue(int value)
    {
        this.value = value;
    }

    public String toString()
    {
        // Hex without a prefix, so 255 gives "ff".
        return Integer.toHexString(value);
    }

    private int value;
}
