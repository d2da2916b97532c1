/*
 * Maps int keys to objects by wrapping each int in an IntKey inside a java.util.Hashtable. get and
 * remove reuse one mutable probe key instead of allocating, while put stores a fresh key, so keys
 * already in the table never change.
 */
package net.alvotec;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntHashtable implements Cloneable {
    
    /**
     * Shared probe key whose value is set before each lookup; it must be touched only inside
     * synchronized methods, or concurrent lookups would overwrite each other's value.
     */
    private transient IntKey key;

    private Hashtable table;

    public IntHashtable() {
        key = new IntKey(-1);
        table = new Hashtable();
    }

    public IntHashtable(int capacity) {
        key = new IntKey(-1);
        table = new Hashtable(capacity);
    }

    public IntHashtable(int capacity, float loadFactor) {
        key = new IntKey(-1);
        table = new Hashtable(capacity, loadFactor);
    }

    public synchronized Enumeration elements() {
        return table.elements();
    }

    @Override
    public synchronized Object clone() {
        IntHashtable copy = new IntHashtable();
        copy.key = new IntKey(key.getValue());
        // Hashtable.clone copies the table but not the stored objects, so both tables share them;
        // the probe key is replaced so the copies do not share it.
        copy.table = (Hashtable) table.clone();
        return copy;
    }

    public synchronized Object get(int i) {
        key.setValue(i);
        return table.get(key);
    }

    public synchronized Object put(int i, Object obj) {
        IntKey intKey = new IntKey(i);
        return table.put(intKey, obj);
    }

    public synchronized Object remove(int i) {
        key.setValue(i);
        return table.remove(key);
    }

    @Override
    public String toString() {
        return "IntHashtable - " + table.toString();
    }
}
