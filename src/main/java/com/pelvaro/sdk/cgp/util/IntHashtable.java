/*
 * Maps int keys to objects by wrapping a Hashtable keyed by MutableInt. put stores a new
 * MutableInt for each key, while get, containsKey and remove reuse one shared MutableInt. Those
 * methods are synchronized so that no other call can change the shared key in the middle of a
 * lookup.
 */
package com.pelvaro.sdk.cgp.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntHashtable
    implements Cloneable
{

    public IntHashtable()
    {
        mutableKey = new MutableInt(-1);
        table = new Hashtable();
    }

    public IntHashtable(int initialCapacity)
    {
        mutableKey = new MutableInt(-1);
        table = new Hashtable(initialCapacity);
    }

    public IntHashtable(int initialCapacity, float loadFactor)
    {
        mutableKey = new MutableInt(-1);
        table = new Hashtable(initialCapacity, loadFactor);
    }

    public synchronized void clear()
    {
        table.clear();
    }

    public synchronized Object clone()
    {
        IntHashtable inthashtable = new IntHashtable();
        inthashtable.mutableKey = new MutableInt(mutableKey.intValue());
        // Hashtable.clone does not copy keys or values, so both tables share the stored MutableInt
        // keys and values; for keys this is harmless because put never changes a key after storing
        // it.
        inthashtable.table = (Hashtable)table.clone();
        return inthashtable;
    }

    public synchronized boolean contains(Object value)
    {
        return table.contains(value);
    }

    public synchronized boolean containsKey(int key)
    {
        mutableKey.setIntValue(key);
        return table.containsKey(mutableKey);
    }

    public synchronized Enumeration elements()
    {
        return table.elements();
    }

    public synchronized Object get(int key)
    {
        mutableKey.setIntValue(key);
        return table.get(mutableKey);
    }

    public boolean isEmpty()
    {
        return table.isEmpty();
    }

    public synchronized Enumeration keys()
    {
        // Keys come back as MutableInt objects, not Integers.
        return table.keys();
    }

    public synchronized Object put(int key, Object value)
    {
        // A fresh key is needed because a stored key must never change; storing mutableKey would
        // corrupt the entry on the next lookup.
        MutableInt mutableint = new MutableInt(key);
        return table.put(mutableint, value);
    }

    public synchronized Object remove(int key)
    {
        mutableKey.setIntValue(key);
        return table.remove(mutableKey);
    }

    public int size()
    {
        return table.size();
    }

    public String toString()
    {
        return "IntHashtable - " + table.toString();
    }

    // reusable lookup key, so that lookups do not allocate
    private transient MutableInt mutableKey;
    private Hashtable table;
}
