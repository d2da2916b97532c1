/*
 * Supplies fallback preference values taken from the defaultValue attributes of the preferences
 * XML resource, which is parsed once on the first lookup. The constructor only stores a Runnable
 * that calls PreferenceParser.parse, with decodeStringReference as its resource decoder. Each
 * getter runs that Runnable while initialized is false, looks up the key, and returns the value
 * only when the TypedValue's type code matches the getter's type; otherwise it returns null.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import app.resources2.ResourceIdsSmall;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceReader;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData.TypedValue;

import java.util.Map;
import java.util.Set;

class AlternativeDefaultsReader implements PreferenceReader {
    private final static String TAG = "AlternativeDefaultsRead";

    /**
     * Null until the first getter call; afterwards it maps each preference's key attribute to its
     * parsed default.
     */
    private Map<String, PreferenceMetaData.TypedValue> defaultsMap;
    private final Context applicationContext;
    private final Runnable initialization;
    private boolean initialized;
    private Logger logger;

    AlternativeDefaultsReader(Context context, PreferenceParser parser, Logger logger) {
        this.applicationContext = context;
        this.logger = logger;

        // Defaults are parsed lazily on first access
        initialization = () -> {
            // Running this again would re-read the XML and replace the map; the initialized flag
            // set next stops getters from doing that.
            defaultsMap = parser.parse(context, ResourceIdsSmall.preferencesXml, this::decodeStringReference);
            initialized = true;
        };
    }

    private String decodeStringReference(String value) {
        if (value.startsWith("@")) {
            try {
                int id = Integer.parseInt(value.substring(1));
                return applicationContext.getString(id);
            } catch (NumberFormatException e) {
                logger.w(TAG, "decodeStringReference: Failed to get resource:", e);
                return value;
            }
        } else {
            return value;
        }
    }

    private void initialize() {
        logger.d(TAG, "initialize() called");
        initialization.run();
    }

    @Override
    public Boolean getBoolean(String key) {
        if (!initialized) initialize();

        // PreferenceParser only creates type codes 3 (CheckBoxPreference) and 1 (ListPreference),
        // so only getBoolean and getString can find a matching value in this map.
        TypedValue value = defaultsMap.get(key);
        return value == null || value.type != 3 ? null : (Boolean) value.value;
    }

    @Override
    public Float getFloat(String key) {
        if (!initialized) initialize();

        TypedValue value = defaultsMap.get(key);
        return value == null || value.type != 6 ? null : (Float) value.value;
    }

    @Override
    public Integer getInt(String key) {
        if (!initialized) initialize();

        TypedValue value = defaultsMap.get(key);
        return value == null || value.type != 4 ? null : (Integer) value.value;
    }

    @Override
    public Long getLong(String key) {
        if (!initialized) initialize();

        TypedValue value = defaultsMap.get(key);
        return value == null || value.type != 2 ? null : (Long) value.value;
    }

    @Override
    public String getString(String key) {
        if (!initialized) initialize();

        TypedValue value = defaultsMap.get(key);
        return value == null || value.type != 1 ? null : (String) value.value;
    }

    @Override
    public Set<String> getStringSet(String key) {
        if (!initialized) initialize();

        TypedValue value = defaultsMap.get(key);
        // Unchecked cast: the element type of the stored set is not verified here.
        return value == null || value.type != 5 ? null : (Set<String>) value.value;
    }
}
