/*
 * Describes one workspace configuration record read through Gson: its URL with optional migration
 * entries, workspace, settings channel, id, name and email. postProcess runs after
 * deserialization; it rejects records without a URL name and fills in a missing name and id from
 * that URL. Equality and hashing use only the URL name, so records with different ids but the same
 * URL count as one in sets and maps.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PostProcessable;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.LocalConfigurationStore;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a Workspace configuration record.  Records are identified by
 * their URL only; the id and name fall back to values derived from the URL.
 */
public class ConfigurationRecord implements PostProcessable<ConfigurationRecord>, LocalConfigurationStore {

    @SerializedName("settingsChannel")
    public SettingChannel settingChannel;

    @SerializedName("workspace")
    private Workspace workspace;

    @SerializedName("url")
    public Url url;

    public String id;
    private String name;
    private String email;

    /**
     * Wraps the URL in a fresh Url with no migration entries, so isUrlNotNull is false for records
     * built this way.
     */
    public ConfigurationRecord(String serviceUrlId, String storeEnvironmentalUrl, String name) {
        this.id = serviceUrlId;
        this.url = new Url();
        this.url.name = storeEnvironmentalUrl;
        this.name = name;
    }

    @Override
    public ConfigurationRecord postProcess(UtilityProvider utilityProvider, Logger logger) {
        // Logs and returns null when the URL or its name is missing or empty, so callers must
        // handle a null result.
        if (this.url == null || this.url.name == null || this.url.name.isEmpty()) {
            logger.e("ConfigurationRecord", "postProcess", new IllegalStateException("Configuration Record can't have a null URL!"));
            return null;
        }

        // The name is filled before the id because the id falls back to the name. For example, a
        // record with URL name u and no name or id ends with both set to the base64 encoding of u.
        if (this.name == null || this.name.isEmpty()) {
            this.name = utilityProvider.b64encode(this.url.name);
        }

        if (this.id == null || this.id.isEmpty()) {
            this.id = this.name;
        }

        return this;
    }

    /**
     * Required for Builder pattern... Don't use this
     */
    public ConfigurationRecord() {
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String getMigrationUrl() {
        if (isUrlNotNull()) {
            // Returns the url of the first migration entry whose url is non-empty, or an empty
            // string when there is no entry list, the list is empty, or no entry has a non-empty
            // url.
            for (int i = 0; i < this.url.getMigrationUrlList().size(); i++) {
                if (!this.url.getMigrationUrlList().get(i).getUrl().isEmpty()) {

                    return this.url.getMigrationUrlList().get(i).getUrl();
                }
            }
        }
        return "";
    }

    public String getName() {
        return name;
    }

    public List<Setting> getSettings() {
        // Returns the workspace's Android settings, or null when the workspace or its settings
        // block is absent.
        return workspace != null && workspace.getSettings() != null ? workspace.getSettings().getAndroidSettings() : null;
    }

    public String getStoreFrontValid() {
        if (isUrlNotNull()) {
            for (int i = 0; i < this.url.getMigrationUrlList().size(); i++) {
                // Same scan as getMigrationUrl, but over storeFrontValidUntil values: returns the
                // first non-empty one, else an empty string.
                if (!this.url.getMigrationUrlList().get(i).getStoreFrontValidUntil().isEmpty()) {
                    return this.url.getMigrationUrlList().get(i).getStoreFrontValidUntil();
                }
            }
        }
        return "";
    }

    @Override
    public String getUrl() {
        return this.url.name;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public boolean isConfigStore() {
        return workspace != null && workspace.isUseForAppConfig();
    }

    public boolean isUrlNotNull() {
        // True only when url has a non-null migration list with at least one entry; both scanning
        // getters rely on this guard.
        return this.url != null && this.url.getMigrationUrlList() != null && this.url.getMigrationUrlList().size() > 0;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTestUrl(Url url) {
        this.url = url;
    }

    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public String toString() {
        return "ConfigurationRecord{" +
                "workspace=" + this.workspace +
                ", url=" + this.url +
                ", id='" + this.id + '\'' +
                ", name='" + this.name + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        ConfigurationRecord that = (ConfigurationRecord) o;

        // Compares only the URL names through Url.equals; id, name, email and workspace are
        // ignored.
        return this.url.equals(that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.url);
    }

    public static class Url {
        @SerializedName("name")
        public String name;
        @SerializedName("migrationUrl")
        private List<MigrationUrlRecord> migrationUrl = null;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            Url url1 = (Url) o;

            // Two Urls match when their names are equal or both null; migration entries take no
            // part.
            return Objects.equals(this.name, url1.name);
        }

        public List<MigrationUrlRecord> getMigrationUrlList() {
            return migrationUrl;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.name);
        }

        public void setMigrationUrlList(List<MigrationUrlRecord> migrationUrl) {
            this.migrationUrl = migrationUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Url{" +
                    "name='" + this.name + '\'' +
                    '}';
        }
    }

    public static class SettingChannel {
        @SerializedName("channelName")
        public String name;
    }

    public static class Builder {
        private String id;
        private String name;
        private String url;

        /**
         * Builds through the no-argument constructor and skips postProcess, so the result has no
         * workspace or migration entries, and a null id or name stays null.
         */
        public ConfigurationRecord build() {
            ConfigurationRecord configurationRecord = new ConfigurationRecord();
            configurationRecord.setId(this.id);
            configurationRecord.setName(this.name);
            Url url = new Url();
            url.setName(this.url);
            configurationRecord.setTestUrl(url);
            return configurationRecord;
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
