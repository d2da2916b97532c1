/*
 * Gson-mapped root of the app settings block, holding the Setting categories read from the
 * "android" key; the list stays null when that key is absent.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Container for the Android settings
 */
public class Settings {

    @SerializedName("android")
    private List<Setting> androidSettings;

    List<Setting> getAndroidSettings() {
        return androidSettings;
    }

    public void setAndroidSettings(List<Setting> androidSettings) {
        this.androidSettings = androidSettings;
    }

    @Override
    public String toString() {
        return "Settings{" +
                "androidSettings=" + androidSettings +
                '}';
    }
}
