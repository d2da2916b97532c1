/*
 * Declares string-keyed session entries: save five string fields under a key, count the entries
 * for a key, and load them as a Hashtable.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.Hashtable;

public interface SessionEntryStorage {
    boolean saveEntry(String key, String first, String second, String third, String fourth, String fifth);

    int countEntries(String key);

    Hashtable loadEntries(String key);
}
