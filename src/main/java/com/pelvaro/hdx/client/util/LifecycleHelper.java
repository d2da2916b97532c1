package com.pelvaro.hdx.client.util;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The session activities created in this process, held weakly so that a destroyed one is not kept.
 */
public final class LifecycleHelper {
    private static final Set<Activity> activities = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private LifecycleHelper() {
    }

    public static void register(Activity activity) {
        activities.add(activity);
    }
}
