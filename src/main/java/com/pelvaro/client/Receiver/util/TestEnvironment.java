package com.pelvaro.client.Receiver.util;

import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

/** Provides services to detect and wrap the Espresso idling synchronization facility. */
public class TestEnvironment {
    /**
     * The counter starts in its own initial state. beginIdling releases it and endIdling acquires
     * it, so the two calls must be paired.
     */
    private final static CountingIdlingResource idlingResource = new CountingIdlingResource("CITRIX");
    private static AtomicBoolean espressoDetected;

    public static void beginIdling() {
        idlingResource.release();
    }

    public static IdlingResourceCtx getIdlingResource() {
        return idlingResource;
    }

    public static void endIdling() {
        idlingResource.acquire();
    }

    /**
     * Returns true if the build fingerprint reports a Robolectric environment.
     */
    public static boolean isRobolectric() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * Returns true if the Espresso classes are available. The result is computed once and cached.
     */
    public static synchronized boolean isEspressoAvailable() {
        // The check runs once under the class lock. Any loading failure, including a failing
        // static initializer, is cached as "not available".
        if (espressoDetected == null) {
            boolean detected;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                detected = true;
            } catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
                detected = false;
            }
            espressoDetected = new AtomicBoolean(detected);
        }

        return espressoDetected.get();
    }
}
