/*
 * Gson-mapped migration entry that pairs a url with a storeFrontValidUntil string;
 * ConfigurationRecord reads the first non-empty value of each field across its migration list. A
 * field stays null when it is absent from the JSON.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.google.gson.annotations.SerializedName;

public class MigrationUrlRecord {
    @SerializedName("storeFrontValidUntil")
    private String storeFrontValidUntil;
    @SerializedName("url")
    private String url;

    public String getStoreFrontValidUntil() {
        return storeFrontValidUntil;
    }

    public String getUrl() {
        return url;
    }

    public void setStoreFrontValidUntil(String storeFrontValidUntil) {
        this.storeFrontValidUntil = storeFrontValidUntil;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
