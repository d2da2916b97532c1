// Stand-in for the old Fabric SDK's Fabric (io.fabric.sdk.android, never on Maven Central). It keeps the kits it
// is given and reports initialization to the callback; no Fabric service is reached. Used by
// CrashlyticsProvider and HandleAnalyticsEvents.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static volatile Fabric singleton;

    private final Context context;
    private final List<Object> kits;
    private final boolean debuggable;
    private final InitializationCallback<Fabric> initializationCallback;

    private Fabric(Builder builder) {
        this.context = builder.context;
        this.kits = builder.kits;
        this.debuggable = builder.debuggable;
        this.initializationCallback = builder.initializationCallback;
    }

    /** Sets up the shared instance once; the callback of the first one hears of it. */
    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (singleton != null) {
                return singleton;
            }
            singleton = fabric;
        }
        if (fabric.initializationCallback != null) {
            fabric.initializationCallback.success(fabric);
        }
        return fabric;
    }

    public static class Builder {
        private final Context context;
        private List<Object> kits = Collections.emptyList();
        private boolean debuggable;
        private InitializationCallback<Fabric> initializationCallback;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder kits(Object... kits) {
            this.kits = Collections.unmodifiableList(Arrays.asList(kits));
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            this.initializationCallback = callback;
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
