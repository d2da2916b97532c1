/*
 * Wraps a Hashtable whose keys are MutableInt objects. Each lookup sets the one shared mutableKey
 * and searches with it, which relies on MutableInt equality and hash following its int value.
 * Methods that touch mutableKey are synchronized on this, so two threads never overwrite it
 * mid-search.
 */
package com.pelvaro.client.util;

import com.pelvaro.sdk.cgp.util.MutableInt;

import java.util.Enumeration;
import java.util.Hashtable;

// Hashtable keyed by int values, avoiding an Integer allocation on lookups.
public class IntHashtable implements Cloneable {
    private transient MutableInt mutableKey = new MutableInt(-1); // constant search key
    private Hashtable table; // internal hashtable

    public IntHashtable() {
        table = new Hashtable();
    }

    public IntHashtable(int initialCapacity) {
        table = new Hashtable(initialCapacity);
    }

    public IntHashtable(int initialCapacity, float loadFactor) {
        table = new Hashtable(initialCapacity, loadFactor);
    }

    public synchronized void clear() {
        table.clear();
    }

    /**
     * The copy gets its own search key so the two tables never share it under different locks. The
     * Hashtable copy is shallow, so stored values are shared.
     */
    public synchronized Object clone() {
        IntHashtable ih = new IntHashtable();
        ih.mutableKey = new MutableInt(mutableKey.intValue());
        ih.table = (Hashtable) table.clone();
        return ih;
    }

    public synchronized boolean contains(Object value) {
        return table.contains(value);
    }

    public synchronized boolean containsKey(int key) {
        mutableKey.setIntValue(key);
        return table.containsKey(mutableKey);
    }

    public synchronized Enumeration elements() {
        return table.elements();
    }

    public synchronized Object get(int key) {
        mutableKey.setIntValue(key);
        return table.get(mutableKey);
    }

    public boolean isEmpty() {
        return table.isEmpty();
    }

    /**
     * The enumerated keys are MutableInt objects, not Integer.
     */
    public synchronized Enumeration keys() {
        return table.keys();
    }

    public synchronized Object put(int key, Object value) {
        // A fresh key object is stored so that later lookups, which mutate mutableKey, cannot
        // change a key already in the table.
        MutableInt keyOb = new MutableInt(key);
        return table.put(keyOb, value);
    }

    public synchronized Object remove(int key) {
        mutableKey.setIntValue(key);
        return table.remove(mutableKey);
    }

    public int size() {
        return table.size();
    }

    public String toString() {
        return "IntHashtable - " + table.toString();
    }
}
