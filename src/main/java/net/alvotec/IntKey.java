/*
 * Mutable int wrapper used as a Hashtable key: it equals another IntKey with the same value and
 * hashes to the value itself, so 255 hashes to 255 and prints as "ff".
 */
package net.alvotec;

class IntKey {
    
    private int value;

    public IntKey(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int i) {
        value = i;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof IntKey) && ((IntKey) obj).value == value;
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
