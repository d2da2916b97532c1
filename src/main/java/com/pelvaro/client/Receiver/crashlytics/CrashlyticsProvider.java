/*
 * Starts Crashlytics crash reporting through Fabric on the first call to InitInstance, using the
 * application context with debug output turned on, and returns the same provider on every later
 * call.
 */
package com.pelvaro.client.Receiver.crashlytics;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsProvider {

    public static CrashlyticsProvider InitInstance() {
        return LazyHolder.INSTANCE;
    }

    private CrashlyticsProvider() {
        Fabric fabric = new Fabric.Builder(CitrixApplication.getInstance().getContext())
                .kits(new Crashlytics())
                .debuggable(true)
                .build();
        Fabric.with(fabric);
    }

    /**
     * Holder idiom: the JVM loads LazyHolder once, thread-safely, on first access, so the Fabric
     * setup in the constructor runs exactly once.
     */
    private static class LazyHolder {
        static final CrashlyticsProvider INSTANCE = new CrashlyticsProvider();
    }
}
