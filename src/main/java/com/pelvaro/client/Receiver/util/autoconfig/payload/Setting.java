/*
 * Gson-mapped holder for one category of preferences: a category label, a userOverride flag and
 * the entries read from the JSON "settings" key. SettingDeserializer sets category and
 * userOverride directly through package access and then copies this flag onto every entry it
 * keeps, so each entry's flag matches the category's.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Container for PreferenceMetaData grouped by category
 */
public class Setting {
    @SerializedName("category")
    String category;

    @SerializedName("userOverride")
    boolean userOverride;

    @SerializedName("settings")
    private List<PreferenceMetaData> preferences;

    String getCategory() {
        return category;
    }

    public List<PreferenceMetaData> getPreferences() {
        return preferences;
    }

    boolean isUserOverride() {
        return userOverride;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPreferences(List<PreferenceMetaData> preferences) {
        this.preferences = preferences;
    }

    public void setUserOverride(boolean userOverride) {
        this.userOverride = userOverride;
    }

    @Override
    public String toString() {
        return "Setting{"
                + "category='" + category + '\''
                + ", userOverride=" + userOverride
                + ", preferences=" + preferences
                + '}';
    }
}
