/*
 * Wraps an int that can be changed in place; equals and hashCode follow the current value, and
 * toString prints it as unsigned hex, so -1 prints ffffffff.
 */
package com.pelvaro.hdx.client.util;

public class MutableHexInt {
    private int value;

    public MutableHexInt(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int i) {
        value = i;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MutableHexInt)) return false;

        return ((MutableHexInt)o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toHexString(value);
    }
}
