/*
 * Builds a NavDirections for the action to the log settings screen that carries only the action id
 * from ViewIds and no arguments.
 */
package com.pelvaro.client.Receiver.logger.views;

import app.resources2.ViewIds;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public abstract class LogSettingsActionDirections {

    @NonNull
    public static NavDirections actionToLogSettings() {
        return new ActionOnlyNavDirections(ViewIds.action_to_logSettingsFragment);
    }
}
