/*
 * Keeps one process-wide Activity reference inside a lazily created singleton. The nested holder
 * class builds the instance on first getInstance call, and both accessors synchronize on that
 * single instance.
 */
package com.pelvaro.hdx.client;

import android.app.Activity;

public class ActivityHolder {

    private Activity activity;

    private abstract static class  SingletonHolder{
        private static final ActivityHolder INSTANCE = new ActivityHolder();

        static ActivityHolder getInstance() {
            return INSTANCE;
        }
    }

    // singleton
    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        return SingletonHolder.getInstance();
    }

    public synchronized Activity getActivity() {
        return activity;
    }

    public synchronized void setActivity(Activity incomingActivity) {
        activity = incomingActivity;
    }
}
