/*
 * Offers two navigations out of the log settings screen. actionLogSettingsOnly wraps an action id
 * in ActionOnlyNavDirections with no arguments. actionLogSettingsToLogLevel returns a mutable
 * action whose setLogLevel stores a level that getArguments puts in a new Bundle, defaulting to 4.
 * LogLevelFragmentArgs reads the same "logLevel" key with the same default on the receiving side.
 */
package com.pelvaro.client.Receiver.logger.views;

import app.resources2.ViewIds;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public abstract class LogSettingsFragmentDirections {

    public static class LogSettingsToLogLevelAction implements NavDirections {
        private final HashMap arguments = new HashMap();

        private LogSettingsToLogLevelAction() {

        }

        /**
         * Returns this action so the call can be chained onto the factory, as in
         * actionLogSettingsToLogLevel().setLogLevel(3).
         */
        public LogSettingsToLogLevelAction setLogLevel(int logLevel) {
            this.arguments.put("logLevel", logLevel);
            return this;
        }

        public int getLogLevel() {
            return (int) this.arguments.get("logLevel");
        }

        @NonNull
        public Bundle getArguments() {
            Bundle result = new Bundle();
            if (this.arguments.containsKey("logLevel")) {
                result.putInt("logLevel", (int) this.arguments.get("logLevel"));
            } else {
                // Falls back to 4 so the bundle always contains logLevel; LogLevelFragmentArgs
                // would also read 4 if the key were absent.
                result.putInt("logLevel", 4);
            }
            return result;
        }

        @Override
        public int getActionId() {
            return ViewIds.action_logSettingsFragment_to_logLevelFragment;
        }

        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            LogSettingsToLogLevelAction that = (LogSettingsToLogLevelAction) object;
            // Presence of a stored level is compared first, so a set action and an unset action
            // are never equal.
            if (this.arguments.containsKey("logLevel") != that.arguments.containsKey("logLevel")) {
                return false;
            }
            if (getLogLevel() != that.getLogLevel()) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Example: level 3 and action id N give 31 * 34 + N = 1054 + N.
            result = 31 * result + (getLogLevel());
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionLogSettingsFragmentToLogLevelFragment(actionId=" + getActionId() + "){"
                    + "logLevel=" + getLogLevel()
                    + "}";
        }
    }

    /**
     * Unlike the other factory, the returned directions carry no logLevel at all.
     */
    public static NavDirections actionLogSettingsOnly() {
        return new ActionOnlyNavDirections(ViewIds.action_logSettingsFragment_only);
    }

    public static LogSettingsFragmentDirections.LogSettingsToLogLevelAction actionLogSettingsToLogLevel() {
        return new LogSettingsFragmentDirections.LogSettingsToLogLevelAction();
    }
}
