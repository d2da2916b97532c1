/*
 * Assembles the keyboard for a receiver view. A system input-method keyboard, unless disabled, and
 * an optional extended keyboard, each wrapped with logging, are passed to the activity's
 * createSoftKeyboard along with the rendering and viewport objects held here. Each createKeyboard
 * call builds new keyboard objects.
 */
package com.pelvaro.hdx.client.gui.keyboard;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionContext;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;
import app.keyboard.toolbar.KeyboardToggleHandler;
import viewport2.ViewportController;

public class SoftKeyboardProvider {

    private Activity activity;
    private SessionContext sessionContext;
    private View view;
    private KeyboardToggleHandler extendedConfig;
    private Handler handler;
    private ViewportRenderer sessionComponents;
    private ViewportController keyboardConfig;
    private View rootView;
    private SystemSoftKeyboard.SoftKeyboardFlags flags;
    boolean disabled;

    public SoftKeyboardProvider(
            Activity activity,
            SessionContext sessionContext,
            View view,
            KeyboardToggleHandler extendedConfig,
            Handler handler,
            ViewportRenderer sessionComponents,
            ViewportController keyboardConfig,
            View rootView,
            SystemSoftKeyboard.SoftKeyboardFlags flags,
            boolean disabled
    ) {
        this.activity = activity;
        this.sessionContext = sessionContext;
        this.view = view;
        this.extendedConfig = extendedConfig;
        this.handler = handler;
        this.sessionComponents = sessionComponents;
        this.keyboardConfig = keyboardConfig;
        this.rootView = rootView;
        this.flags = flags;
        this.disabled = disabled;
    }

    private SizeAwareSoftKeyboard createSystemKeyboard() {
        return SizeAwareSoftKeyboard.KeyboardFactory.withLogging(
            new SystemSoftKeyboard(
                this.handler,
                this.view,
                new SystemSoftKeyboard.ManagerProvider() {

                    @Override
                    public boolean isDialogSuspended() {
                        // The session's layout check decides whether the keyboard counts as
                        // dialog-suspended, which SystemSoftKeyboard reads on show and on each
                        // size change.
                        return sessionContext.getLayoutCheck().getAsBoolean();
                    }

                    @Override
                    public InputMethodManager get() {
                        // Looks up the platform input method service on every call instead of
                        // caching a manager.
                        return (InputMethodManager)activity.getSystemService("input_method");
                    }
                },
                flags,
                true) {

                    @Override
                    public State nextState(
                        State state,
                        int newWidth,
                        int newHeight,
                        int oldWidth,
                        int oldHeight) {
                        // While the session's window supplier returns true, size changes leave the
                        // state as it is; otherwise SystemSoftKeyboard's height-based resolution
                        // applies.
                        return SoftKeyboardProvider.this.sessionContext.getWindowSupplier().getAsBoolean()
                            ? state
                            : super.nextState(state, newWidth, newHeight, oldWidth, oldHeight);
                    }
            },
            LogHelper.createLogger(4, 262144L, "SystemSoftKeyboard."));
    }

    public SizeAwareSoftKeyboard createKeyboard(ISoftKeyboard.StateListener listener) {
        // A disabled provider passes null instead of a system keyboard, and a missing extended
        // handler likewise passes null.
        SizeAwareSoftKeyboard useSystemKeyboard = this.disabled ? null : createSystemKeyboard();
        SizeAwareSoftKeyboard useHdxKeyboard = this.extendedConfig != null ? SizeAwareSoftKeyboard.KeyboardFactory.withLogging(
                this.extendedConfig,
                LogHelper.createLogger(4, 262144L, "ExtendedKeyboard.")) : null;
        // The activity must be a ReceiverViewActivity, or this cast throws ClassCastException.
        return ((ReceiverViewActivity) this.activity).createSoftKeyboard(
            useSystemKeyboard,
            useHdxKeyboard,
            this.handler,
            this.sessionComponents,
            this.keyboardConfig,
            this.rootView,
            listener);
    }
}
