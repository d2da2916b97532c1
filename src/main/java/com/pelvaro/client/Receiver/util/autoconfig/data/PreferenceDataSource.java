package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.util.autoconfig.PreferenceReader;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceWriter;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Applies configured preferences: writes their values through the writers, keeps their metadata
 * (with the value each had before, to restore later) and gives settings back to the user once
 * configuration no longer sets them.
 */
public class PreferenceDataSource {
    private final List<PreferenceWriter> writers;
    private final PreferenceReader currentValues;
    private final PreferenceReader defaults;

    public PreferenceDataSource(List<PreferenceWriter> writers, PreferenceReader currentValues, PreferenceReader defaults) {
        this.writers = writers;
        this.currentValues = currentValues;
        this.defaults = defaults;
    }

    /**
     * Saves the metadata of each configured preference as not overridable by the user; a preference
     * seen for the first time keeps the value it had before as its default.
     */
    public void updateMetadataList(Set<PreferenceMetaData> preferences, AutoConfigDbHelper helper) {
        for (PreferenceMetaData preference : preferences) {
            PreferenceMetaData saved = PreferenceMetaData.findByName(helper, preference.getName());
            if (saved != null) {
                preference.setDefaultValue(saved.getDefaultValue());
                if (saved.isModified()) {
                    preference.setModified();
                }
            } else if (preference.getValue() != null) {
                preference.setDefaultValue(read(currentValues, preference.getName(), preference.getValue().type));
            }
            preference.setUserOverride(false);
            preference.save(helper);
        }
    }

    public void updatePreferencesValues(Set<PreferenceMetaData> preferences) {
        for (PreferenceMetaData preference : preferences) {
            write(preference.getName(), preference.getValue());
        }
    }

    /**
     * Saved preferences that the configuration no longer names become the user's again.
     */
    public void allowUserOverrideOnNoLongerConfigured(Set<PreferenceMetaData> preferences, AutoConfigDbHelper helper) {
        Set<String> configured = preferences.stream().map(PreferenceMetaData::getName).collect(Collectors.toSet());
        allowUserOverride(PreferenceMetaData.findAll(helper).stream()
                .filter(saved -> !configured.contains(saved.getName()))
                .collect(Collectors.toSet()), helper);
    }

    public void allowUserOverride(Set<PreferenceMetaData> preferences, AutoConfigDbHelper helper) {
        for (PreferenceMetaData preference : preferences) {
            preference.setUserOverride(true);
            preference.save(helper);
        }
    }

    /**
     * Writes back the value each preference had before configuration, or the app's default.
     */
    public void restorePreferenceDefaults(Set<PreferenceMetaData> preferences) {
        for (PreferenceMetaData preference : preferences) {
            PreferenceMetaData.TypedValue<?> value = preference.getDefaultValue();
            if ((value == null || value.value == null) && preference.getValue() != null) {
                value = read(defaults, preference.getName(), preference.getValue().type);
            }
            write(preference.getName(), value);
        }
        commitAll();
    }

    public void commitAll() {
        writers.forEach(PreferenceWriter::commit);
    }

    private void write(String key, PreferenceMetaData.TypedValue<?> value) {
        for (PreferenceWriter writer : writers) {
            writer.write(key, value);
        }
    }

    private static PreferenceMetaData.TypedValue<?> read(PreferenceReader reader, String key, int type) {
        Object value;
        switch (type) {
            case PreferenceMetaData.LONG:
                value = reader.getLong(key);
                break;
            case PreferenceMetaData.BOOLEAN:
                value = reader.getBoolean(key);
                break;
            case PreferenceMetaData.INT:
                value = reader.getInt(key);
                break;
            case PreferenceMetaData.STRING_SET:
                value = reader.getStringSet(key);
                break;
            case PreferenceMetaData.FLOAT:
                value = reader.getFloat(key);
                break;
            default:
                value = reader.getString(key);
        }
        return value == null ? null : new PreferenceMetaData.TypedValue<>(type, value);
    }
}
