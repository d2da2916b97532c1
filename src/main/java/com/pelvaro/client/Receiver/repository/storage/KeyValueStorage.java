/*
 * Declares string lookup by key plus a check of a candidate value against the value held for a
 * key.
 */
package com.pelvaro.client.Receiver.repository.storage;

public interface KeyValueStorage {

    String getValue(String key);

    boolean verifyValue(String key, String value);
}
