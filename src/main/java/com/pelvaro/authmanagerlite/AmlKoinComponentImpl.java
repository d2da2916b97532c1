/*
 * Implements both hub.HubStore and AMLKoinComponent, routing property reads, writes and the Koin
 * lookup through the interface's static DefaultImpls helpers, and decides whether this process is
 * in the background from the process memory state.
 */
package com.pelvaro.authmanagerlite;

import android.app.ActivityManager;

/**
 * Forwards property access and the Koin lookup to AMLKoinComponent.DefaultImpls, passing
 * itself as the component.
 */
public final class AmlKoinComponentImpl implements hub.HubStore, AMLKoinComponent {

    @Override
    public Object getProperty(String s) {
        return AMLKoinComponent.DefaultImpls.getProperty(this, s);
    }

    @Override
    public Object getProperty(String s, Object defaultValue) {
        return AMLKoinComponent.DefaultImpls.getProperty(this, s, defaultValue);
    }

    @Override
    public boolean isAppInBackground() {
        // getMyMemoryState fills this fresh holder in place; any importance other than foreground,
        // including visible or service, counts as background.
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return AMLKoinComponent.DefaultImpls.getKoin(this);
    }

    @Override
    public void setProperty(String s, Object obj) {
        AMLKoinComponent.DefaultImpls.setProperty(this, s, obj);
    }
}
