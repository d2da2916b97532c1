/*
 * Synchronized map keyed by int, storing each key in a Hashtable as a MutableHexInt. Reads and
 * removals reuse one mutable probe key instead of allocating, which is part of why every method
 * that touches the probe is synchronized.
 */
package com.pelvaro.hdx.client.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntKeyMap implements Cloneable {

    /**
     * Reset before each containsKey, get or remove and never inserted into the table, so changing
     * it cannot disturb stored entries.
     */
    private transient MutableHexInt lookupKey = new MutableHexInt(-1);
    private Hashtable table;


    public IntKeyMap() {
        this.table = new Hashtable();
    }

    public IntKeyMap(int iCapacity) {
        this.table = new Hashtable(iCapacity);
    }

    public IntKeyMap(int iCapacity, float fLoad) {
        this.table = new Hashtable(iCapacity, fLoad);
    }

    public synchronized void clear() {
        this.table.clear();
    }

    @Override
    public synchronized Object clone() {
        IntKeyMap copy = new IntKeyMap();
        // The copy gets its own probe so the two maps never mutate a shared key; Hashtable.clone
        // is shallow, so stored keys and values are shared.
        copy.lookupKey = new MutableHexInt(this.lookupKey.getValue());
        copy.table = (Hashtable) this.table.clone();
        return copy;
    }

    public synchronized boolean containsKey(int iKey) {
        this.lookupKey.setValue(iKey);
        return this.table.containsKey(this.lookupKey);
    }

    public synchronized Enumeration elements() {
        return this.table.elements();
    }

    public synchronized Object get(int iKey) {
        this.lookupKey.setValue(iKey);
        return this.table.get(this.lookupKey);
    }

    public synchronized Enumeration keys() {
        return this.table.keys();
    }

    public synchronized Object put(int iKey, Object element) {
        // A fresh key per entry, because storing the probe would let later lookups rewrite a key
        // already in the table.
        MutableHexInt mhi = new MutableHexInt(iKey);
        return this.table.put(mhi, element);
    }

    public synchronized Object remove(int iKey) {
        this.lookupKey.setValue(iKey);
        return this.table.remove(this.lookupKey);
    }

    @Override
    public String toString() {
        return "IntHashtable - " + this.table.toString();
    }

}
