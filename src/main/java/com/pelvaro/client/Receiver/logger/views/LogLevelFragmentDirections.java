/*
 * Describes navigation from the log level screen to the log settings screen, carrying an optional
 * logLevel. The factory returns a fresh action. setLogLevel stores the value in the private map
 * and returns the same action for chaining. getArguments copies the value into a new Bundle,
 * writing 4 when it was never set. equals and hashCode combine the level with the action id from
 * ViewIds.
 */
package com.pelvaro.client.Receiver.logger.views;

import app.resources2.ViewIds;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public abstract class LogLevelFragmentDirections {

    public static class LogLevelToLogSettingsAction implements NavDirections {
        private final HashMap arguments = new HashMap();

        private LogLevelToLogSettingsAction() {

        }

        /**
         * Overwrites any earlier value; the last call before getArguments wins.
         */
        public LogLevelToLogSettingsAction setLogLevel(int logLevel) {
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
                // An unset level still produces the key, with 4, so the receiving side always has
                // one.
                result.putInt("logLevel", 4);
            }
            return result;
        }

        @Override
        public int getActionId() {
            return ViewIds.action_logLevelFragment_to_logSettingsFragment;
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

            LogLevelToLogSettingsAction that = (LogLevelToLogSettingsAction) object;
            // An action with a set level never equals one without, even when the set value is 4,
            // because this presence check returns before the values are read.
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
            // Example: level 2 and action id N hash to 31 * (31 + 2) + N = 1023 + N.
            result = 31 * result + (getLogLevel());
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionLogLevelFragmentToLogSettingsFragment(actionId=" + getActionId() + "){"
                    + "logLevel=" + getLogLevel()
                    + "}";
        }
    }

    public static LogLevelFragmentDirections.LogLevelToLogSettingsAction actionLogLevelToLogSettings() {
        return new LogLevelFragmentDirections.LogLevelToLogSettingsAction();
    }
}
