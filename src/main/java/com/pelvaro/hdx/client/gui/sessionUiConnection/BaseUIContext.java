/*
 * Holds per-session UI state (the session connection, the current Configuration, a viewport holder
 * and an optional desktop-mode system-key helper) and turns key and pointer input into calls on
 * the session connection. createKeyListener wraps handleKeyEvent so that Back presses,
 * Ctrl+Alt+Backspace and Enter/Space releases go to caller-supplied runnables or to submitInput.
 * createInputHandler decorates an InputEventListener so that wheel, button and move events first
 * notify the session or resize the controller, then are forwarded. setSessionController must run
 * before any of these listeners fire, because they dereference sessionController. The desktop-mode
 * helper is created only when PlatformUtils reports desktop mode, and disableDexSystemKeys later
 * disables it under the same check.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import app.receiver.ReceiverViewUtils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.util.SystemKeyBypass;
import com.pelvaro.util.LogFacade;
import app.input.EventMapper;
import app.input2.BaseSessionConnection;
import app.session.input.InputEventListener;

public class BaseUIContext {
    protected BaseSessionConnection sessionController;
    Configuration configuration;
    /**
     * Created eagerly, so getSessionViewport is non-null even before the first updateViewport.
     * This class never reassigns the holder; updateViewport only swaps the info inside it.
     */
    protected ViewportAccess sessionViewport = ViewportInfoHolders.Companion.create();
    /**
     * Stays null unless initDexHelper saw desktop mode in the configuration it was given.
     */
    public SystemKeyBypass dexHelper;

    /**
     * Returning true consumes the event. Back acts on ACTION_DOWN, while Ctrl+Alt+Backspace acts
     * on ACTION_UP. hasModifiers requires exactly Ctrl and Alt, so Ctrl+Alt+Shift+Backspace does
     * not restart.
     */
    private boolean handleKeyEvent(Runnable BackListener, Runnable RestartListener, View v, int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            BackListener.run();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL && event.hasModifiers(KeyEvent.META_ALT_ON | KeyEvent.META_CTRL_ON) && event.getAction() == KeyEvent.ACTION_UP) {
            LogFacade.logInfo("KeyboardTest", "Ctrl+Alt+Backspace");
            RestartListener.run();


            return true;
        }

        // Enter and Space releases call submitInput but still fall through to return false, so the
        // key also reaches the view's normal handling.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SPACE) && event.getAction() == KeyEvent.ACTION_UP) {
            submitInput();
        }
        return false;
    }


    /**
     * Throws NullPointerException if setSessionController has not been called yet.
     */
    public void submitInput() {
        sessionController.onFocus();
    }

    public void setSessionController(BaseSessionConnection sessionController) {
        this.sessionController = sessionController;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void updateViewport(ViewportInfo viewportInfo) {
        this.sessionViewport.setViewportInfo(viewportInfo);
    }

    /**
     * This is called from onActivityCreated, onActivityResumed and attachActivity. Each call in
     * desktop mode builds a new helper that replaces the previous one.
     */
    public void initDexHelper(Activity activity, Configuration configuration) {
        if (PlatformUtils.isSemDesktopMode(configuration)) {
            this.dexHelper = ReceiverViewUtils.createReceiverHelper(activity);
        }
    }

    /**
     * The parameter order (Restart, Back) is the reverse of handleKeyEvent's (Back, Restart); the
     * lambda swaps them back into place.
     */
    public View.OnKeyListener createKeyListener(Runnable RestartListener, Runnable BackListener) {
        return EventMapper.ignorePointerKeys((v, keyCode, event) -> handleKeyEvent(BackListener, RestartListener, v, keyCode, event));
    }

    /**
     * Each override runs its side effect before calling super, so the session is notified before
     * the event reaches next.
     */
    public InputEventListener.ForwardingInputListener createInputHandler(InputEventListener next, SessionUiController controller) {
        return new InputEventListener.ForwardingInputListener(next) {
            @Override
            public void mouseWheel(long timestamp, float x, float y, float clicks) {
                // Wheel events with zero clicks are dropped entirely: the session is not notified
                // and next never sees them.
                if (clicks == 0)
                    return;

                sessionController.onRestart();

                super.mouseWheel(timestamp, x, y, clicks);
            }

            @Override
            public boolean mouseDown2(long timestamp, int modifiers, float x, float y, int translatedModifiers) {
                sessionController.onRestart();
                return super.mouseDown2(timestamp, modifiers, x, y, translatedModifiers);
            }

            @Override
            public boolean mouseMove(long timestamp, float x, float y) {
                // Moves do not notify the session; instead the pointer position is used to resize
                // the controller.
                scrollRootView(controller, x, y);
                return super.mouseMove(timestamp, x, y);
            }

            @Override
            public boolean mouseUp2(long timestamp, int modifiers, float x, float y, int translatedModifiers) {
                sessionController.onRestart();
                return super.mouseUp2(timestamp, modifiers, x, y, translatedModifiers);
            }
        };
    }

    /**
     * If desktop mode is reported here but no helper was created for it, dexHelper is null; the
     * resulting NullPointerException is caught and logged like any other failure.
     */
    public void disableDexSystemKeys(Configuration configuration) {
        try {
            if (PlatformUtils.isSemDesktopMode(configuration)) {
                dexHelper.disable();
            }
        } catch (Exception e) {
            LogFacade.logError("BaseUIContext", "Failed to disable system key by pass on DeX: " + e.getMessage());
        }
    }

    public Configuration getConfiguration2() {
        return configuration;
    }

    public ViewportAccess getSessionViewport() {
        return sessionViewport;
    }

    public void onActivityCreated(AppCompatActivity activity, Configuration configuration2) {
        initDexHelper(activity, configuration2);
    }

    public void onActivityResumed(AppCompatActivity activity, Configuration configuration2) {
        initDexHelper(activity, configuration2);
    }

    /**
     * Uses the configuration stored by setConfiguration, not one passed by the caller.
     */
    public void reapplyDexSystemKeys() {
        disableDexSystemKeys(configuration);
    }

    public void attachActivity(AppCompatActivity activity) {
        initDexHelper(activity, configuration);
    }

    public void resetDisplayDensity() {
        onDisplayDensityChanged(false);
    }

    public void onDisplayDensityChanged(boolean isDexModeChanged){
        LogFacade.logInfo("BaseUIContext","Display density DPI changed, isDexModeChanged: " + isDexModeChanged);
    }

    /**
     * The float coordinates are truncated, not rounded; for example 120.7 becomes 120.
     */
    public void scrollRootView(SessionUiController controller, float x, float y) {
        controller.updateSize((int)x, (int)y);
    }
    /**
     * Sends the same onRestart signal that button and wheel events send.
     */
    public void notifySessionActivity() {
        sessionController.onRestart();
    }
}
