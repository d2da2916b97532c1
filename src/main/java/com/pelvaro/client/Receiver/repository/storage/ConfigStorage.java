/*
 * Declares sectioned configuration in which values are read one at a time by section and key and
 * written a whole map at a time.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.HashMap;

public interface ConfigStorage {
    String getConfigValue(String section, String key);

    boolean putConfigValues(String section, HashMap values);
}
