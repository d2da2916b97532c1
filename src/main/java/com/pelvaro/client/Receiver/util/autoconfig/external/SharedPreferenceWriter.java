/*
 * Stages typed preference values in a SharedPreferences editor and stores them all at commit,
 * optionally renaming and converting each through a PreferenceAdapter first.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.content.SharedPreferences;

import com.pelvaro.client.Receiver.util.autoconfig.PreferenceAdapter;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceWriter;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;

/**
 * Writes preferences into one shared preferences file; with an adapter, under the file's own
 * keys and values, and only those that the adapter knows.
 */
public class SharedPreferenceWriter implements PreferenceWriter {
    private final SharedPreferences.Editor editor;
    private final PreferenceAdapter adapter;

    public SharedPreferenceWriter(SharedPreferences.Editor editor, PreferenceAdapter adapter) {
        this.editor = editor;
        this.adapter = adapter;
    }

    @Override
    public void write(String key, PreferenceMetaData.TypedValue<?> value) {
        // A missing value, or one holding null, removes the key as given, before any adapter
        // translation.
        if (value == null || value.value == null) {
            editor.remove(key);
            return;
        }
        if (adapter != null) {
            PreferenceAdapter.KeyValue<?> translated = adapter.translate(key, value);
            // When the adapter has no mapping for the key, or maps it to null, the write is
            // dropped and the file is left unchanged.
            if (translated == null || translated.value == null) {
                return;
            }
            key = translated.key;
            value = translated.value;
        }
        // The type code picks the matching editor put method, and any code not listed is stored as
        // a string.
        switch (value.type) {
            case PreferenceMetaData.LONG:
                editor.putLong(key, value.asLong());
                break;
            case PreferenceMetaData.BOOLEAN:
                editor.putBoolean(key, value.asBoolean());
                break;
            case PreferenceMetaData.INT:
                editor.putInt(key, value.asInt());
                break;
            case PreferenceMetaData.STRING_SET:
                editor.putStringSet(key, value.asStringSet());
                break;
            case PreferenceMetaData.FLOAT:
                editor.putFloat(key, value.asFloat());
                break;
            default:
                editor.putString(key, value.asString());
        }
    }

    @Override
    public void commit() {
        // Uses the synchronous commit, so the staged values are written before this returns on the
        // calling thread.
        editor.commit();
    }
}
