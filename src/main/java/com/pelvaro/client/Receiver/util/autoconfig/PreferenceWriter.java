package com.pelvaro.client.Receiver.util.autoconfig;

import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;

/**
 * Stages preference values; nothing is stored before commit.
 */
public interface PreferenceWriter {
    /**
     * A null value removes the preference.
     */
    void write(String key, PreferenceMetaData.TypedValue<?> value);

    void commit();
}
