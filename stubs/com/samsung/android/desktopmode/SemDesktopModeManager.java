// Stand-in for Samsung's framework class SemDesktopModeManager (DeX desktop mode; part of the device's
// platform, not of any package). Only a Samsung device's "desktopmode" system service hands one out;
// here no desktop mode runs: it is never on, no dock is connected and no event comes to a listener.
package com.samsung.android.desktopmode;

public class SemDesktopModeManager {
    public interface EventListener {
        void onDesktopDockConnectionChanged(boolean connected);

        void onDesktopModeChanged(boolean enabled);
    }

    public static boolean isDesktopMode() {
        return false;
    }

    public static boolean isDesktopDockConnected() {
        return false;
    }

    public static void registerListener(EventListener listener) {
    }

    public static void unregisterListener(EventListener listener) {
    }
}
