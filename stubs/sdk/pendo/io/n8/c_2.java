// Stand-in for the Pendo SDK's tracker of the captured activity under its shortened name sdk.pendo.io.n8.c_2 (not
// on Maven Central): one instance holding the activity weakly. Used by z8/a_2.
package sdk.pendo.io.n8;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class c_2 {
    private static final c_2 INSTANCE = new c_2();
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);

    public static c_2 h() {
        return INSTANCE;
    }

    public Activity g() {
        return activity.get();
    }
}
