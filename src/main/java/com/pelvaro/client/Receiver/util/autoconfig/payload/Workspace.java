package com.pelvaro.client.Receiver.util.autoconfig.payload;

import v8.c_2;

/**
 * This class models the workspace json
 */
public class Workspace {

    /**
     * Bound to the "appSettings" JSON key, not "settings".
     */
    @c_2("appSettings")
    private Settings settings;

    /**
     * The boolean fields default to false when their keys are absent from the payload.
     */
    @c_2("useForAppConfig")
    private boolean useForAppConfig;

    @c_2("requiresClientAuthentication")
    private boolean requiresClientAuthentication;

    @c_2("name")
    private String name;

    @c_2("description")
    private String description;

    public Settings getSettings() {
        return settings;
    }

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
     * This sets the settings object and is the counterpart of getSettings.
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
