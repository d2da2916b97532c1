// Stand-in for the old Fabric Answers kit (com.crashlytics.android.answers): custom events go to the device
// log, not to an analytics service. Used by HandleFabricEvents.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom event " + event);
    }
}
