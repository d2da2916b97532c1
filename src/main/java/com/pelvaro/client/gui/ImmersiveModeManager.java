/*
 * Switches a View's system UI between normal and sticky immersive full-screen and runs callers'
 * callbacks once each switch is complete. NullImmersiveModeManager ignores requests and runs any
 * supplied callback at once. Impl.create returns a manager that sets or clears the flags and
 * queues callbacks. When the system is expected to report the change, it holds those callbacks
 * until onImmersiveModeChange is called; otherwise it delivers them before returning.
 */
package com.pelvaro.client.gui;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Enables and disables Immersive mode on newer Android systems.
 */
public interface ImmersiveModeManager {

    public static final ImmersiveModeManager NullImmersiveModeManager = new ImmersiveModeManager() {
        @Override public void enableImmersiveMode(boolean enable, Runnable onImmersiveModeChange) {
            if (onImmersiveModeChange != null) onImmersiveModeChange.run();
        }

        @Override public void enableImmersiveMode(boolean enable) {}

        @Override public void onImmersiveModeChange() {}
    };

    void enableImmersiveMode(boolean enable, Runnable onImmersiveModeChange);
    void enableImmersiveMode(boolean enable);
    void onImmersiveModeChange();

    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class Impl {

        private static final int FullScreenModeFlags =
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        /**
         * The full-screen flags are a subset of these, which the XOR test in enableImmersiveMode
         * depends on.
         */
        private static final int ImmersiveModeFlags = FullScreenModeFlags |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        public static ImmersiveModeManager create(View view) {
            return new ImmersiveModeManager() {
                private boolean m_callbackExpected;
                private Runnable m_onImmersiveModeChange = null;

                private int setFlags(int flagSet, int flagsToChange, boolean enabled) {
                    return enabled ? (flagSet | flagsToChange) : (flagSet & ~flagsToChange);
                }
                // The queue is cleared before running, so a callback that calls
                // enableImmersiveMode again starts a new queue instead of being rerun.
                private void deliverCallbacks() {
                    if (m_onImmersiveModeChange != null) {
                        Runnable onImmersiveModeChange = m_onImmersiveModeChange;
                        m_onImmersiveModeChange = null;
                        onImmersiveModeChange.run();
                    }
                }
                @Override public void enableImmersiveMode(boolean enable, Runnable onImmersiveModeChange) {
                    if (onImmersiveModeChange != null) {
                        // Chaining keeps the order: earlier callbacks run before this one.
                        final Runnable existing = m_onImmersiveModeChange;
                        m_onImmersiveModeChange = (existing == null) ?
                            onImmersiveModeChange : new Runnable() {
                                @Override public void run() {
                                    existing.run();
                                    onImmersiveModeChange.run();
                                }
                            };
                    }
                    try {
                        int orig = view.getSystemUiVisibility();
                        int modified = setFlags(orig, ImmersiveModeFlags, enable);
                        if (modified != orig) {
                            view.setSystemUiVisibility(modified);
                            // No callback is awaited when only the full screen flags change
                            if ((modified ^ orig) != FullScreenModeFlags) {
                                m_callbackExpected = true;
                            }
                        }
                    } finally {
                        // Also delivers when nothing changed. While an earlier change is still
                        // awaited, new callbacks stay queued until it is reported.
                        if (!m_callbackExpected) {
                            deliverCallbacks();
                        }
                    }
                }
                @Override public void enableImmersiveMode(boolean enable) {
                    enableImmersiveMode(enable, null);
                }
                // A report that arrives when none was expected is ignored, so queued callbacks run
                // only once per awaited change.
                @Override public void onImmersiveModeChange() {
                    if (m_callbackExpected) {
                        m_callbackExpected = false;
                        deliverCallbacks();
                    }
                }
            };
        }

    }

}
