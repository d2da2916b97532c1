/*
 * Navigation directions of the issue reporter's app-selection screen: its one action opens the
 * compose-issue screen and passes no arguments.
 */
package com.pelvaro.client.Receiver.logger.views;

import app.resources2.ViewIds;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class SelectAppFragmentDirections {
    private SelectAppFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSelectAppFragmentToComposeIssueFragment() {
        return new ActionOnlyNavDirections(ViewIds.action_selectAppFragment_to_composeIssueFragment);
    }
}
