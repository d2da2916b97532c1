/*
 * Describes the single navigation from the compose-issue screen to the log settings screen as a
 * NavDirections value. The static factory creates an action whose argument map starts empty and,
 * since nothing in this class adds to it, stays empty. getArguments therefore fills the outgoing
 * Bundle with the default logLevel of 4, and getActionId supplies the action id from ViewIds.
 */
package com.pelvaro.client.Receiver.logger.views;

import app.resources2.ViewIds;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public abstract class ComposeIssueFragmentDirections {

    public static class ComposeIssueToLogSettingsAction implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ComposeIssueToLogSettingsAction() {

        }

        public int getLogLevel() {
            return (int) this.arguments.get("logLevel");
        }

        @NonNull
        public Bundle getArguments() {
            // Builds a new Bundle on every call, so a caller may change the result without
            // affecting this action.
            Bundle result = new Bundle();
            if (this.arguments.containsKey("logLevel")) {
                result.putInt("logLevel", (int) this.arguments.get("logLevel"));
            } else {
                // Without a stored logLevel the key is still written, with 4, so a receiver always
                // finds it.
                result.putInt("logLevel", 4);
            }
            return result;
        }

        @Override
        public int getActionId() {
            return ViewIds.action_composeIssueFragment_to_logSettingsFragment;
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

            ComposeIssueToLogSettingsAction that = (ComposeIssueToLogSettingsAction) object;
            // Two actions differ if only one of them has a stored logLevel, and this is checked
            // before the values are compared.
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
            // Example: logLevel 4 and action id N give 31 * (31 + 4) + N, that is 1085 + N.
            result = 31 * result + (getLogLevel());
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionComposeIssueFragmentToLogSettingsFragment(actionId=" + getActionId() + "){"
                    + "logLevel=" + getLogLevel()
                    + "}";
        }
    }

    public static ComposeIssueFragmentDirections.ComposeIssueToLogSettingsAction actionComposeIssueToLogSettings() {
        return new ComposeIssueFragmentDirections.ComposeIssueToLogSettingsAction();
    }
}
