/*
 * Drives the platform input method to show and hide the on-screen keyboard. It tracks the state
 * from ResultReceiver callbacks, which report each request's outcome, and from window size
 * changes, which resolveState reads as keyboard movement. A SHOWN or HIDDEN result leaves a
 * transitional state that the next size change completes to UP or DOWN.
 */
package com.pelvaro.hdx.client.gui.keyboard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingDialogManager;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.util.LogFacade;

public class SystemSoftKeyboard extends SizeAwareSoftKeyboard.StatefulSoftKeyboard  {

    public static ISoftKeyboard.State resolveState(State state, int newHeight, int oldHeight, SoftKeyboardFlags flags, boolean isKeyboardSuspended, boolean lastSuspended) {
        // A set shown flag consumes exactly one size change: the flag is cleared and the state
        // kept.
        if (SoftKeyboardFlags.isShown(flags)) {
            SoftKeyboardFlags.setShown(flags, false);
            return state;
        }
        if (state != State.UP) {
            // A shrinking height counts as coming up only if the flags are not suspended, the
            // session UI reports the keyboard shown, the dialog has not just left suspension, and
            // the DeviceEdgeCase check is false. Example: DOWN with height 1800 to 1200 gives
            // COMING_UP.
            return !SoftKeyboardFlags.isSuspended(flags) &&
                    newHeight < oldHeight &&
                    SessionUiController.getInstance().getSessionUi().isKeyboardShown() &&
                    !(lastSuspended && !isKeyboardSuspended) && !DeviceEdgeCase.isOnOneUi6DeXScreen(SessionManager.getInstance().getContext()) ? State.COMING_UP : state;
        }
        if (SoftKeyboardFlags.isSuspended(flags)) {
            // When UP and suspended, the state holds; if the dialog is not suspended, the shown
            // flag is set so the next size change is skipped too.
            SoftKeyboardFlags.setShown(flags, !isKeyboardSuspended);
            return state;
        }
        // Example: UP with height 1200 to 1800 gives GOING_DOWN, while equal or smaller heights
        // keep UP.
        return newHeight > oldHeight ? State.GOING_DOWN : state;
    }

    private final View view;
    private final ManagerProvider managerProvider;

    private final SoftKeyboardFlags flags;

    private final boolean useFlagsForSuspend;

    private final ResultReceiver showReceiver;

    private final ResultReceiver hideReceiver;
    private boolean lastSuspended;

    public SystemSoftKeyboard(
        Handler handler,
        View view,
        ManagerProvider managerProvider,
        SoftKeyboardFlags flags,
        boolean useFlagsForSuspend) {
        // Receiver callbacks are delivered on this handler, which must use the main looper; any
        // other looper throws RuntimeException.
        if(handler.getLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Invalid handler passed to SystemSoftKeyboard - must be a handler for main thread");
        }

        this.view = view;
        this.managerProvider = managerProvider;
        this.flags = flags;
        this.useFlagsForSuspend = useFlagsForSuspend;

        this.showReceiver = createReceiver(handler, State.UP);
        this.hideReceiver = createReceiver(handler, State.DOWN);
    }

    @Override
    public synchronized void show2(StateListener onStateChanged) {
        addListener(onStateChanged);
        InputMethodManager inputMethodManager = managerProvider.get();
            // With no input method manager, listeners are released at once with the unchanged
            // state.
            if (inputMethodManager == null) {
                notifyListeners();
                return;
            }

            if (!inputMethodManager.isActive(view)) {
                inputMethodManager.toggleSoftInput(0, 0);
            }
            // A suspended dialog or a refused request sets UP at once and releases listeners
            // instead of waiting for showReceiver.
            if (managerProvider.isDialogSuspended() || !inputMethodManager.showSoftInput(view, 0, showReceiver)) {
                state = State.UP;
                notifyListeners();
            }
        if (!managerProvider.isDialogSuspended()) {
            LogFacade.logVerbose("SystemSoftKeyboard", "show() - setDialogSuspended");
            ResizingDialogManager.Companion.setSuspended(true);
        }
    }

    @Override
    public synchronized void hide2(StateListener onStateChanged) {
        addListener(onStateChanged);
        InputMethodManager inputMethodManager = managerProvider.get();
            // If there is no manager or the view is not active, listeners are released with the
            // unchanged state.
            if (inputMethodManager == null || !inputMethodManager.isActive(view)) {
                notifyListeners();
                return;
            }
            if (!inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0, hideReceiver)) {
                state = State.DOWN;
                notifyListeners();
            }
    }

    @Override
    protected State nextState(State state, int width, int height, int oldWidth, int oldHeight) {
        boolean isKeyboardSuspended = managerProvider.isDialogSuspended();
        // With useFlagsForSuspend, the previous reading is passed so resolveState can see
        // suspension just ending; otherwise both arguments are equal and that condition never
        // blocks.
        State newState = resolveState(state, height, oldHeight, flags, isKeyboardSuspended, useFlagsForSuspend ? lastSuspended : isKeyboardSuspended);
        lastSuspended = isKeyboardSuspended;
        return newState;
    }

    public interface ManagerProvider {
        InputMethodManager get();

        boolean isDialogSuspended();
    }

    private ResultReceiver createReceiver(Handler handler, State targetState) {
        return new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                SystemSoftKeyboard.this.onResult(resultCode, targetState);
            }
        };
    }

    public void onResult(int resultCode, State targetState) {
        // Unchanged results set the target state at once, while SHOWN or HIDDEN leave COMING_UP or
        // GOING_DOWN for the next size change to complete. Other codes are ignored and listeners
        // stay queued.
        switch (resultCode) {
            case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                state = targetState;
                notifyListeners();
                break;
            case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                state = targetState;
                notifyListeners();
                break;
            case InputMethodManager.RESULT_SHOWN:
                state = State.COMING_UP;
                notifyListeners();
                break;
            case InputMethodManager.RESULT_HIDDEN:
                state = State.GOING_DOWN;
                notifyListeners();
                break;
            default:
                break;
        }
    }
    /**
     * Mutable flags supplied by the creator: shown makes one size change pass without effect, and
     * suspended is set by callers and only read here.
     */
    public static class SoftKeyboardFlags {
        private boolean shown;
        private boolean suspended;

        static boolean isSuspended(SoftKeyboardFlags flags) {
            return flags.suspended;
        }

        static boolean isShown(SoftKeyboardFlags flags) {
            return flags.shown;
        }

        static void setShown(SoftKeyboardFlags flags, boolean value) {
            flags.shown = value;
        }

        public boolean getShown() {
            return shown;
        }

        public boolean getSuspended() {
            return suspended;
        }

        public void setSuspended(boolean value) {
            suspended = value;
        }
    }
}
