/*
 * Declares a small interface for toggling immersive full-screen mode and for running follow-up
 * actions once the change has taken effect. NO_OP ignores the mode and runs any action at once.
 * ImmersiveModeFactory.create returns an implementation that edits the system UI visibility flags
 * of a given root view. When a flag change needs a relayout, actions are queued in pending and run
 * only when flushPending is later called, which first requests layout on the session content view.
 */
package app.receiver;

import android.content.Context;
import android.view.View;

import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.util.LogFacade;

public interface Logging {
    void flushPending();
    void setImmersive(boolean enabled);
    boolean isImmersive();
    void applyImmersive(boolean enabled, Runnable onApplied);

    /**
     * Stateless implementation for when immersive mode is not used: isImmersive is always false,
     * and applyImmersive runs its callback synchronously.
     */
    Logging NO_OP = new Logging() {
        @Override 
        public void flushPending() {}
        @Override
        public void setImmersive(boolean e) {}
        @Override
        public boolean isImmersive() {
            return false;
        }
        @Override
        public void applyImmersive(boolean e, Runnable r) {
            if (r != null) { 
                r.run(); 
            }
        }
    };
    public static class ImmersiveModeFactory {
        public static Logging create(final View immersiveRoot, final Context context) {
            return new Logging() {
                private boolean isEnabled = false;
                // Actions waiting for the next chance to run; several requests are chained into
                // one Runnable so they run in arrival order.
                private Runnable pending = null;
                // Set when a visibility change needs a layout pass; while it is true,
                // applyImmersive leaves queued actions for flushPending.
                private boolean requestLayoutPending;

                private void runPending() {
                    if (pending != null) {
                        // The field is cleared before running, so an action that calls
                        // applyImmersive again starts a new chain instead of being run a second
                        // time.
                        final Runnable cur = pending;
                        pending = null;
                        cur.run();
                    }
                }

                private static void always(Runnable r1, Runnable r2) { r1.run(); r2.run(); }

                private int updateMask(int flags, int mask, boolean enable) {
                    // Sets or clears every bit of mask: flags 0b0110 with mask 0b0010 stays 0b0110
                    // when enabling and becomes 0b0100 when disabling.
                    if (enable) return flags | mask; else return flags & ~mask;
                }

                @Override
                public void flushPending() {
                    // only flush if a layout request is pending
                    if(!requestLayoutPending) return;

                    requestLayoutPending = false;
                    // The layout request goes to the session UI's content view, not to
                    // immersiveRoot. A null view skips the request, but queued actions still run.
                    View sessionView = SessionUiController.getInstance().getSessionUi().contentView;
                    if (sessionView != null) {
                        sessionView.requestLayout();
                    }
                    runPending();
                }

                @Override
                public void setImmersive(boolean enabled)
                {
                    applyImmersive(enabled, null);
                }

                @Override
                public boolean isImmersive() { return isEnabled; }

                @Override
                public void applyImmersive(boolean enable, Runnable pendingChange) {
                    LogFacade.logVerbose("ImmersiveModeManager.Impl", String.format("Resizing - enableImmersiveMode(%s, %s)", enable, pendingChange != null ? "toRun" : "null"));
                    /*
                     * If an action is still pending, chain the new action
                     * after it.
                     */
                    if(pendingChange != null) {
                        if(pending != null) {
                            Runnable oldPendingChange = pending;
                            Runnable newPendingChange = pendingChange;
                            pending = () -> always(oldPendingChange, newPendingChange);
                        } else {
                            pending = pendingChange;
                        }
                    }
                    try {
                        // On devices that need immersive mode off, no flags change and isEnabled
                        // keeps its old value, yet queued actions still run unless a layout
                        // request is outstanding.
                        if(DeviceEdgeCase.disableImmersiveModeRequired(context)) {
                            LogFacade.logInfo("ImmersiveModeManager.Impl", "Immersive mode is disabled for this device.");
                            if(!requestLayoutPending) {
                                runPending();
                            }
                            return;
                        }
                        // Toggle immersive sticky mode, fullscreen and hidden navigation,
                        // with the content laid out under the system bars.

                        int newVis = immersiveRoot.getSystemUiVisibility();
                        int startVis = newVis;

                        newVis = updateMask(newVis, (
                                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION), enable);

                        newVis = updateMask(newVis, View.SYSTEM_UI_FLAG_FULLSCREEN, enable);
                        // isEnabled follows the request even when the flags were already in the
                        // requested state.
                        isEnabled = enable;

                        if (startVis != newVis) {
                            immersiveRoot.setSystemUiVisibility(newVis);
                            // If the only bits that changed are FULLSCREEN and HIDE_NAVIGATION,
                            // the layout flags were already set, so no relayout is awaited and
                            // actions run now. Enabling from zero changes all five flags, so in
                            // that case the actions wait for flushPending.
                            if (((startVis ^ newVis) != (View.SYSTEM_UI_FLAG_FULLSCREEN
                                                         | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))) {
                                // pending actions run from flushPending once the layout is requested
                                requestLayoutPending = true;
                                return;
                            }
                        }
                        if(!requestLayoutPending) {
                            runPending();
                        }
                    } catch(final Throwable t) {
                        // Queued actions get a chance to run before the throwable is rethrown, so
                        // a failure in the visibility calls does not leave them waiting.
                        if(!requestLayoutPending) { // Only run pending changes if no layout request is pending
                            runPending();
                        }
                        throw t; // Rethrow
                    }
                }
            };
        }
    };
}
