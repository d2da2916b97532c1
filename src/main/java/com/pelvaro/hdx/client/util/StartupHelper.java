/*
 * Processes the launch intent of the given activity on a new background thread. The intent goes to
 * the BinderHolder singleton together with the activity currently held by ActivityHolder, which
 * may differ from the argument, and only when handleIntent returns true is logging switched by a
 * feature flag defaulting to true.
 */
package com.pelvaro.hdx.client.util;

import app.resources.ResourceIds;

import ipc.BinderHolder;

import android.app.Activity;
import android.content.Intent;

import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.util.LoggerProvider;

import audio.FeatureFlags;

public class StartupHelper {
    private static BinderHolder getService() {
        return (BinderHolder.getInstance());
    }

    private static void handleLaunchIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if (getService().handleIntent(ActivityHolder.getInstance().getActivity(), intent)) {
            FeatureFlags featureFlags = FeatureFlags.getInstance();
            LoggerProvider.setEnabled(featureFlags.getValue(activity.getString(ResourceIds.loggingEnabledKey), Boolean.TRUE));
        }
    }

    public static void launchInBackground(Activity activity) {
        new Thread(() -> {
            handleLaunchIntent(activity);
        }).start();
    }
}
