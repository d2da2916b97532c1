package com.pelvaro.client.Receiver.util.autoconfig;

import java.util.Set;

/**
 * Reads one stored preference by key and type; null when there is none.
 */
public interface PreferenceReader {
    Boolean getBoolean(String key);

    Float getFloat(String key);

    Integer getInt(String key);

    Long getLong(String key);

    String getString(String key);

    Set<String> getStringSet(String key);
}
