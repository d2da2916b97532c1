/*
 * Gson-mapped model of a workspace object: its name, description, two flags and the nested
 * Settings read from "appSettings". It only carries data: the getters and setters read and write
 * the fields with no checks, and toString prints every field, printing the nested Settings through
 * its own toString.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.google.gson.annotations.SerializedName;

/**
 * This class models the workspace json
 */
public class Workspace {

    @SerializedName("appSettings")
    private Settings settings;

    /**
     * Left false when the key is absent, like any unset Gson boolean field.
     */
    @SerializedName("useForAppConfig")
    private boolean useForAppConfig;

    @SerializedName("requiresClientAuthentication")
    private boolean requiresClientAuthentication;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    public Settings getSettings() {
        return settings;
    }

    /**
     * Package-private, so only code in the payload package can read this flag.
     */
    boolean isUseForAppConfig() {
        return useForAppConfig;
    }

    public boolean isRequiresClientAuthentication() {
        return requiresClientAuthentication;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Replaces the whole nested Settings object; null is stored as given.
     */
    public void setSetting(final Settings settings) {
        this.settings = settings;
    }

    public void setUseForAppconfig(final boolean useForAppConfig) {
        this.useForAppConfig = useForAppConfig;
    }

    public void setRequiresClientAuthentication(final boolean requiresClientAuthentication) {
        this.requiresClientAuthentication = requiresClientAuthentication;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "Workspace{" +
                "settings=" + settings +
                ", useForAppConfig=" + useForAppConfig +
                ", requiresClientAuthentication=" + requiresClientAuthentication +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
