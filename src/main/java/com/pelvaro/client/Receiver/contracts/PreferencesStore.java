/*
 * Declares typed read and write access to settings keyed by SettingType, with observation,
 * clearing and per-key modification marking. Two default methods give shorter names that add no
 * behaviour of their own.
 */
package com.pelvaro.client.Receiver.contracts;

import java.util.function.Consumer;

public interface PreferencesStore {
    int getIntSetting(PreferencesContract.SettingType type);

    /**
     * Only forwards to getIntSetting, so an implementor that overrides getIntSetting changes both.
     */
    default int getSetting(PreferencesContract.SettingType type) { return getIntSetting(type); }

    long getLongSetting(PreferencesContract.SettingType type);

    String getStringSetting(PreferencesContract.SettingType type);

    void observePreferences(Consumer consumer);

    void setEnumSetting(PreferencesContract.SettingType type, Enum type2);

    default void setSetting(PreferencesContract.SettingType type, Enum value) { setEnumSetting(type, value); }

    void setLongSetting(PreferencesContract.SettingType type, long value);

    void setStringSetting(PreferencesContract.SettingType type, String value);

    void clearPreferences();

    void markPreferenceAsModified(String preference);
}
