/*
 * Gson-mapped payload holding a workspace object whose serviceUrls array lists configuration URLs.
 * getConfigurationReferences follows workspace down to that list, and postProcess returns the
 * object unchanged.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PostProcessable;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Configuration implements PostProcessable<Configuration> {
    @SerializedName("workspace")
    private Workspace workspace;

    @Override
    public Configuration postProcess(UtilityProvider utilityProvider, Logger logger) {
        return this;
    }

    public List<ConfigurationUrl> getConfigurationReferences() {
        // Returns null both when the JSON had no workspace and when the workspace had no
        // serviceUrls, so callers must check for null rather than for an empty list.
        return workspace != null ? Workspace.getConfigurationUrls(workspace) : null;
    }

    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }


    @Override
    public String toString() {
        return "Configuration{" +
                "workspace=" + this.workspace +
                '}';
    }

    public static class Workspace {
        @SerializedName("serviceUrls")
        private List<ConfigurationUrl> configurationUrls;

        /**
         * Static accessor that lets Configuration reach the private list; it returns the field
         * itself, not a copy.
         */
        static List getConfigurationUrls(Workspace workspace) {
            return workspace.configurationUrls;
        }

        public void setConfigurationUrls(List<ConfigurationUrl> configurationUrls) {
            this.configurationUrls = configurationUrls;
        }

        @Override
        public String toString() {
            return "Workspace{" +
                    "configurationUrls=" + this.configurationUrls +
                    '}';
        }
    }

}
