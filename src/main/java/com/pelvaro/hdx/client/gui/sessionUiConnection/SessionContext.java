/*
 * Holds the UI state behind a remote session screen: the activity, its last recorded
 * configuration, soft keyboard, viewport controllers, immersive-mode controller and the camera
 * floating action button. initialize must run first, because it loads the preferences read by
 * isKeyboardAbsent and builds the viewport controller chain (factory, fallback, logging) that
 * keyboardController wraps; viewport changes then flow to viewportHandler and any callback.
 * onActivityResumed records a configuration that handleConfigChange later diffs against and
 * replaces. Immersive mode is set from layoutCheck, which reads isKeyboardAbsent, and from
 * windowSupplier. The button's icon, visibility and camera switching follow updateItems and its
 * touch listener.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import androidx.core.content.ContextCompat;
import app.store.SessionConnection;
import app.geometry.Point2;
import app.input2.ViewportManager;
import app.multiprocess.MultiprocessSharedPreferences;
import app.nordevia.BriroTia;
import app.receiver.Logging;
import app.receiver.ReceiverViewUtils;
import res.DrawableIds;
import res.StringIds;
import app.resources.ViewIds;
import scaling.ScaleUtils;
import app.brirotia.BriroTiaState;
import settings.SettingsStore;
import com.pelvaro.util.DisplayScreenHelper;
import ups.UpsParser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.appprotection.AppProtection;
import com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.gui.CallScope;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.SizeAwareSoftKeyboard;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionSizeListener;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.CameraUtil;
import com.pelvaro.hdx.client.util.SoftKeyboardSnackbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.serenegiant.usb.CameraDialog;
import com.pelvaro.util.LogFacade;
import hub.LockManager;
import viewport2.ViewportController;
import viewport.ViewportControllerFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;

public class SessionContext extends BaseUIContext {

    /**
     * Optional extra listener; viewport events reach viewportHandler whether or not it is set. It
     * is read through getCallback on every event, so setCallback still takes effect after
     * initialize.
     */
    private ViewportControllerFactory.ViewportListener callback = null;
    /**
     * Preferences named "HDX", loaded in initialize; isKeyboardAbsent reads them, so that check
     * needs initialize to have run.
     */
    MultiprocessSharedPreferences hdxSetting;
    private MultiprocessSharedPreferences softKeyboardSetting;
    protected AppCompatActivity activity = null;
    protected SizeAwareSoftKeyboard softKeyboard;
    protected Context context;
    protected ViewportRenderer viewportHandler;
    protected SessionSizeListener session;
    public View contentView = null;
    /**
     * Camera entries behind the button; a non-empty list makes the camera icon active.
     * isCameraDialogNeeded and the tap handler call size() directly, so updateItems should not
     * pass null.
     */
    List items = new ArrayList<>();
    /**
     * Set only through setImmersiveMode; while true, isKeyboardAbsent returns false whatever the
     * configuration says.
     */
    private boolean immersiveMode = false;
    private BooleanSource windowSupplier;
    /**
     * Starts as Logging.NO_OP until initImmersiveController replaces it with one bound to the
     * activity's decor view.
     */
    private Logging immersiveController = Logging.NO_OP;
    /**
     * A method reference, so each getAsBoolean re-reads the current resources configuration
     * instead of a value captured at construction.
     */
    private final BooleanSource layoutCheck = this::shouldRelayout;
    /**
     * Bound to the main looper; passed to DialogManager when setup errors are shown.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    private ViewportController viewportController;
    protected ViewportManager keyboardController;
    private boolean fabEnabled = false;
    FloatingActionButton fab;
    /**
     * Set by createMobileDeviceController and kept here as well as returned.
     */
    protected IMobileDeviceController mobileDeviceController;

    /**
     * Reads the recorded configuration; handleConfigChange calls it before replacing that
     * configuration, so there it reports the previous desktop-mode state.
     */
    public boolean isDeviceTablet() {
        return PlatformUtils.isSemDesktopMode(configuration);
    }

    public String translateKey(String key) {
        return key;
    }

    public void onActivityDestroy2(AppCompatActivity activity) {
        logSessionUi("SessionUIContext: Activity destroy detected. Cleaning up resources and stopping any ongoing processes.");
        LockManager.hubLock.disconnect();
    }

    public void logSessionUi(String message) {
        LogFacade.logInfoFeature("SessionUIContext", "SessionUiUpdate", message);
    }

    /**
     * Compares newConfig with the recorded configuration and returns flags for what changed.
     * Rotating a phone sets the orientation and screen-size bits of the diff, so layoutChanged is
     * true while keyboardStateChanged stays false unless a keyboard bit also differs.
     */
    public ConfigurationChangedResult handleConfigChange(Configuration newConfig) {
        logSessionUi("SessionUIContext: Configuration change detected. Processing new activity configuration.");

        final ConfigurationChangedResult result = new ConfigurationChangedResult();
        // Passes the previous and the new desktop-mode state together with onRoamingEvent, so the
        // result can react to a transition between them.
        result.update(isDeviceTablet(),
                PlatformUtils.isSemDesktopMode(newConfig),
                this::onRoamingEvent);

        // Detect change
        final int diff = newConfig.diff(configuration);

        // Notify change
        result.setKeyboardStateChanged((diff & ActivityInfo.CONFIG_KEYBOARD) != 0
                || (diff & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != 0);

        // Any one of these six configuration bits counts as a layout change.
        result.setLayoutChanged((diff & ActivityInfo.CONFIG_ORIENTATION) != 0
                || (diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0
                || (diff & ActivityInfo.CONFIG_UI_MODE) != 0
                || (diff & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0
                || (diff & ActivityInfo.CONFIG_NAVIGATION) != 0
                || (diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0);

        // Density is compared by value, not from the diff mask.
        result.setDensityDpiChanged(configuration.densityDpi != newConfig.densityDpi);

        // The recorded configuration is replaced only after the diff, and by a copy, so the next
        // call diffs against this one and later changes to newConfig by the caller don't leak in.
        logSessionUi("SessionUIContext: Configuration change processed. Resulting changes: " + result);

        // Record the last seen state
        configuration = new Configuration(newConfig);
        return result;
    }

    /**
     * Here it always returns false, reporting the event as not consumed.
     */
    public boolean onSessionEvent(int actionMode,
                                  int value,
                                  Intent data,
                                  Activity activity,
                                  Handler handler,
                                  View contentView,
                                  ImageButton switchKeyboardButton,
                                  Runnable refreshIndicators) {
        return false;
    }


    /**
     * Schedules the disconnect task first, then calls getCodeTop only when the helper's
     * completeIfEnabled returns true for this activity.
     */
    public void onActivityStop(AppCompatActivity activity) {
        logSessionUi("SessionUIContext: Activity stop detected. Performing cleanup tasks and preparing for session state preservation.");
        SessionUiController.getInstance().scheduleDisconnectTask(activity);
        if (BriroTiaState.INSTANCE.getHelper().completeIfEnabled(activity)) {
            BriroTia.BriroTiaCompanion.getCodeTop();
        }
    }

    /**
     * The flag is true only when isKeyboardAbsent finds a visible hardware keyboard with immersive
     * mode off and soft keyboard not allowed. Then a snackbar is shown if a session exists, and
     * applyImmersive gets a null runnable; otherwise it gets a no-op runnable.
     */
    public void onConfigurationChanged(ReceiverViewActivity activity, Configuration newConfig) {
        final boolean hasHardwareKeyboard = isKeyboardAbsent(newConfig);

        if(hasHardwareKeyboard) {
            SessionUiController controller = SessionUiController.getInstance();
            IcaSessionManager session = controller.getSession();
            if (session != null) {
                SoftKeyboardSnackbar.INSTANCE.showSoftKeyboardSnackbar(activity, session.getWindowContextInstance());
            }
        }
        getImmersiveController().applyImmersive(hasHardwareKeyboard, hasHardwareKeyboard ? null : () -> doNothing());
        notifySessionActivity();
    }

    /**
     * Only leaving multi-window re-evaluates immersive mode through layoutCheck; entering it
     * leaves the current setting alone.
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        LogFacade.logInfoFeature("SessionUIContext", "MultiWindow", "SessionUIContext: Multi-window mode change detected. New state - isInMultiWindowMode: " + isInMultiWindowMode + ". Adjusting UI layout accordingly.");
        if (!isInMultiWindowMode) {
            immersiveController.setImmersive(layoutCheck.getAsBoolean());
        }
    }

    protected void onRoamingEvent() {
        logSessionUi("SessionUIContext: Roaming event detected. Transitioning from device mode to DeX mode.");
    }

    private static void doNothing() {
    }

    /**
     * Acts only on the old toolbar and only after setupFab has stored a button.
     */
    public void applyFabStyle(Resources resources) {
        if (!ToolbarUtil.Companion.isNewToolbarEnabled()) {
            if (fab != null) {
                CameraUtil.positionFab(fab, resources);
            }
        }
    }

    public boolean isZeroPoint(int x, int y) {
        return x == 0 && y == 0;
    }

    /**
     * Here it always returns false, so pointer events are reported as not handled.
     */
    public boolean onPointerEvent(int x, int y, int buttonState, int metaState, int rx, int ry) {
        return false;
    }

    /**
     * Uses a raw map; an existing renderer under the same key is replaced.
     */
    public void putListener(Map listeners, String key, MobileSessionCanvas.SessionRenderer sessionRenderer) {
        listeners.put(key, sessionRenderer);
    }

    /**
     * On a One UI 7 DeX screen or API 36 and above, immersive also needs windowSupplier to return
     * false: with layoutCheck true and the supplier true it becomes false there but true
     * elsewhere. Losing focus only logs. windowSupplier must be set before focus arrives on those
     * platforms.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            final boolean shouldEnableImmersive = layoutCheck.getAsBoolean();
            final boolean b = DeviceEdgeCase.isOnOneUi7DeXScreen(activity) || Build.VERSION.SDK_INT >= 36;
            immersiveController.setImmersive(b ? shouldEnableImmersive && !windowSupplier.getAsBoolean() : shouldEnableImmersive);
        }
        LogFacade.logVerbose("SessionUIContext", "SessionUIContext: Window focus change detected. Focus state: " + hasFocus + ". Updating immersive mode settings accordingly.");
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * Uses the context stored by initialize.
     */
    private boolean shouldRelayout() {
        return isKeyboardAbsent(context.getResources().getConfiguration());
    }

    /**
     * With the old toolbar, visibility follows fabEnabled and the icon is active only when the
     * camera-dialog setting (default CameraUtil.TRUE_VALUE) is on and items is non-empty; fab must
     * already be set by setupFab. With the new toolbar, a non-empty list re-applies the saved
     * camera id, and an empty list with saved id "2" calls setCameraMode("1", false), which
     * switches to "1" because it matches the first equality check.
     */
    public void updateFabIcon(List items) {
        if (!ToolbarUtil.Companion.isNewToolbarEnabled()) {
            if (!fabEnabled) {
                fab.hide();
            } else {
                fab.show();
            }
            if (SettingsStore.getInstance().getBoolean(context.getString(StringIds.showCameraDialogKey), CameraUtil.TRUE_VALUE) && items != null && items.size() > 0) {
                fab.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.cameraActive));
            } else {
                fab.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.cameraInactive));
            }
        } else if (!items.isEmpty()) {
            setCameraMode(CameraUtil.getSavedCameraId(context), false);
        } else if (CameraUtil.getSavedCameraId(context).equals("2")) {
            setCameraMode("1", false);
        }
    }

    /**
     * Takes viewportHandler from the controller before launching, so onViewportChanged has a
     * target once viewport events start.
     */
    public SessionConnection initSession(Activity activity, Intent intent, SessionUiController controller) {
        this.viewportHandler = controller.getViewport();
        return createSessionView(activity, intent, controller);
    }

    public void setCallback(ViewportControllerFactory.ViewportListener callback) {
        this.callback = callback;
    }

    /**
     * Launches the engine, then loads its store flags before handing the connection back.
     */
    protected SessionConnection createSessionView(Activity activity, Intent intent, SessionUiController controller) {
        final SessionConnection sessionView = controller.launchEngine(activity, intent);
        sessionView.loadStoreFlags();
        return sessionView;
    }

    /**
     * Stores both values before refreshing, because updateFabIcon reads fabEnabled from the field.
     */
    public void updateItems(boolean isEnabled, List items) {
        this.fabEnabled = isEnabled;
        this.items = items;
        updateFabIcon(items);
    }

    /**
     * Does nothing until onActivityResumed has stored an activity.
     */
    public void dismissKeyboard() {
        if (this.activity != null)
            ReceiverViewUtils.bringActivityToFront(this.activity);
    }

    public void setViewportHandler(ViewportRenderer viewportHandler) {
        this.viewportHandler = viewportHandler;
    }

    /**
     * Returns 0 when there is no content view, no toolbar root or the toolbar isn't visible.
     * Before the first layout getHeight is 0, so the measured height is used; a toolbar measured
     * at 56 px but not yet laid out yields 56.
     */
    public int getToolbarHeight() {
        if (contentView != null && contentView.getRootView() != null) {
            RelativeLayout toolbarRoot = contentView.getRootView().findViewById(ViewIds.toolbarRoot);
            if (toolbarRoot != null && toolbarRoot.getVisibility() == View.VISIBLE) {
                int toolbarHeight = toolbarRoot.getHeight();
                if (toolbarHeight == 0 && !toolbarRoot.isLaidOut())
                    toolbarHeight = toolbarRoot.getMeasuredHeight();
                return toolbarHeight;
            }
        }
        return 0;
    }

    /**
     * Hides only when initialize has built keyboardController, a keyboard is set and its state is
     * UP, using a listener that ignores the result.
     */
    public void hideKeyboardIfShown() {
        if (keyboardController != null) {
            if (softKeyboard != null && softKeyboard.getState() == ISoftKeyboard.State.UP) {
                softKeyboard.hide2(ISoftKeyboard.StateListener.NO_OP_LISTENER);
            }
        }
    }

    public void setSoftKeyboard(SizeAwareSoftKeyboard softKeyboard) {
        this.softKeyboard = softKeyboard;
    }

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException.
     */
    public void initImmersiveController(Context context) {
        immersiveController = Logging.ImmersiveModeFactory.create(((Activity) context).getWindow().getDecorView(), context);
    }

    public boolean isSessionSharingActive() {
        return false;
    }

    public void setImmersiveMode(boolean enable) {
        immersiveMode = enable;
    }

    public boolean isImmersiveMode() {
        return immersiveMode;
    }

    /**
     * Passes the current windowSupplier object into the fallback wrapper; a supplier set with
     * setWindowSupplier after initialize is not seen by this controller.
     */
    protected ViewportController createBaseController(ViewportControllerFactory.ViewportListener callback) {
        return ViewportController.ViewportControllers.withFallback(
                ViewportControllerFactory.create(callback, 5, 20, 100),
                getWindowSupplier()
        );
    }

    public BooleanSource getWindowSupplier() {
        return windowSupplier;
    }

    public void setWindowSupplier(BooleanSource windowSupplier) {
        this.windowSupplier = windowSupplier;
    }

    public BooleanSource getLayoutCheck() {
        return layoutCheck;
    }

    /**
     * Depends on keyboardController, so initialize must run first. Two integer profile values
     * (audio setting and screen orientation) are read and passed to the host's factory, and the
     * result is wrapped with a logger before being stored and returned.
     */
    public IMobileDeviceController createMobileDeviceController(
            MRVCInitializer mrvcInitializer, CallScope mobileDeviceHost, Handler autoCloseHandler,
            final ISoftKeyboard keyboard, boolean toolbarDisabled, Profile profile) {
        mobileDeviceController = IMobileDeviceController.Impl.wrapWithLogging(
                mobileDeviceHost.createDeviceController(
                        autoCloseHandler,
                        2000L,
                        keyboardController,
                        keyboard,
                        mrvcInitializer.getSoftKeyboardStateToMRVCKeyboardFlagsConverter(),
                        mrvcInitializer.getMrvcOnBindCommit(),
                        toolbarDisabled,
                        Profile.ProfileValues.getInt(profile, ICAProfile.audioSettingKey, 10, 2),
                        Profile.ProfileValues.getInt(profile, ICAProfile.screenOrientationKey, 10, 0)
                ),
                LogHelper.createLogger(4, 16777216L, "MobileDeviceController.")
        );
        return mobileDeviceController;
    }

    /**
     * Loads both preference sets, then builds the listener and controller chain;
     * keyboardController wraps the same controller that getViewportController returns.
     */
    public void initialize(Context context) {
        this.context = context;
        hdxSetting = SessionManager.getInstance().getPreferences("HDX");
        softKeyboardSetting = SessionManager.getInstance().getPreferences("allowSoftKeyboard");
        final ViewportControllerFactory.ViewportListener viewportListener =
                new ViewportControllerFactory.ViewportListener() {
                    @Override
                    public boolean onPointChanged(final Point2 pos) {
                        // Reads the callback on each event, so a null callback simply skips
                        // forwarding.
                        if (getCallback(SessionContext.this) != null) {
                            getCallback(SessionContext.this).onPointChanged(pos);
                        }
                        // Returns true whether or not a callback exists.
                        return true;
                    }

                    @Override
                    public void onInfoChanged(final ViewportInfo info, final Point2 move) {
                        // viewportHandler is updated first, then updateViewport runs, then the
                        // callback; viewportHandler must be set through initSession or
                        // setViewportHandler before the first change, or this dereference fails.
                        onViewportChanged(info);
                        updateViewport(info);
                        if (getCallback(SessionContext.this) != null) {
                            getCallback(SessionContext.this).onInfoChanged(info, move);
                        }
                    }
                };
        viewportController = createLoggedViewport(viewportListener);
        keyboardController = new ViewportManager(viewportController);
    }

    /**
     * If the activity was already collected, the error is dropped without a dialog.
     */
    private void onSetupFailed(final WeakReference<ReceiverViewActivity> activity,
                               final SessionUiController controller,
                               final Exception exe) {
        final ReceiverViewActivity act = activity.get();
        if (act != null) {
            showSetupError(controller, exe, act);
        }
    }

    /**
     * Dismissing the dialog finishes the session activity through unlockActivity;
     * controller.getSession() must be non-null here.
     */
    void showSetupError(SessionUiController controller, Exception exe, ReceiverViewActivity activity) {
        ReceiverViewUtils.showErrorDialog(new DialogManager(activity,
                uiHandler,
                controller.getWorkerQueue(),
                (dialog) -> unlockActivity(activity, dialog),
                controller.getSession().getWindowManager()), exe, activity);
    }

    private static void unlockActivity(ReceiverViewActivity activity, DialogInterface dialog) {
        activity.finishSessionActivity(true);
    }

    public ViewportController getViewportController() {
        return viewportController;
    }

    protected ViewportController createLoggedViewport(ViewportControllerFactory.ViewportListener viewportListener) {
        return ViewportController.ViewportControllers.withLogging(
                createBaseController(viewportListener),
                LogHelper.createLogger(4, 32768L, "IViewportController.")
        );
    }

    /**
     * Builds details from the activity and session and stores them as window-context settings
     * before applying the profile and starting the toolbar auto-hider.
     */
    public void startSession(final ReceiverViewActivity activity,
                             final Profile profile,
                             Intent intent,
                             SessionUiController controller) {
        final JSONObject iuDetails = UpsParser.getInstance().buildDetails(activity, controller.getSession());
        controller.getSession().getWindowContextInstance().setSettings(iuDetails);
        DisplayScreenHelper.applyProfile(profile);
        activity.getToolbarAutoHider().start();
    }

    /**
     * True unless session-sharing multi-window is active and isSessionSharingActive is true; with
     * this class's isSessionSharingActive returning false the result is true either way.
     */
    public boolean isWindowModeAllowed() {
        if (!TwiWindowManager.isSessionSharingAppMultiWindowActive()) {
            return true;
        } else {
            return !isSessionSharingActive();
        }
    }

    public void onViewportChanged(ViewportInfo info) {
        viewportHandler.setViewport(info);
    }

    /**
     * All three conditions must hold: the camera-dialog setting on, at least one item, and saved
     * camera id "2".
     */
    boolean isCameraDialogNeeded() {
        return SettingsStore.getInstance().getBoolean(context.getString(StringIds.showCameraDialogKey), CameraUtil.TRUE_VALUE) && items.size() > 0 && CameraUtil.getSavedCameraId(context).equals("2");
    }

    /**
     * With hasDrawer true and the dialog needed, only the dialog is shown. Otherwise the switch
     * happens for modes "1" or "0", or for any mode when the dialog would be needed; mode "2" with
     * no dialog needed does nothing.
     */
    public void setCameraMode(String cameraMode, boolean hasDrawer) {
        if (hasDrawer && isCameraDialogNeeded()) {
            CameraDialog.showDialog((ReceiverViewActivity) MultiMediaVirtualDriver.getInstance().getActivityContext());
        } else if (Objects.equals(cameraMode, "1") || Objects.equals(cameraMode, "0") || isCameraDialogNeeded()) {
            CameraUtil.switchToCamera2(cameraMode);
        }
    }

    public Logging getImmersiveController() {
        return immersiveController;
    }

    /**
     * Drags the button within its parent and treats a short press as a tap. dX and dY hold the
     * offset between the view's position and the finger's raw position at ACTION_DOWN, so the view
     * keeps its grip point while moving.
     */
    View.OnTouchListener fabTouchListener = new View.OnTouchListener() {
        private float dX = 0;
        private float dY = 0;
        private float downRawX;
        private float downRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dX = v.getX() - downRawX;
                dY = v.getY() - downRawY;
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                int viewWidth = v.getWidth();
                int viewHeight = v.getHeight();

                View viewParent = (View) v.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();

                float newX = event.getRawX() + dX;
                // With a parent 1000 px wide, a 100 px button and 16 px margins, x is kept between
                // 16 and 884.
                newX = Math.max(lParams.leftMargin, newX); // Don't allow the FAB past the left hand side of the parent
                newX = Math.min(parentWidth - viewWidth - lParams.rightMargin, newX); // Don't allow the FAB past the right hand side of the parent

                float newY = event.getRawY() + dY; // Save the ending Y position
                newY = Math.max(lParams.topMargin, newY); // The top Y position must be at least our margin so it is displayed
                newY = Math.min(parentHeight - viewHeight - lParams.bottomMargin, newY); // Don't allow the FAB past the bottom of the parent

                // A zero-duration animation moves the view at once on every move event.
                v.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0)
                        .start();
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                // The tap test compares raw positions at down and up, so a drag that returns near
                // its start still counts as a tap.
                float upRawX = event.getRawX();
                float upRawY = event.getRawY();
                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;
                if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10) { // under 10 px in both directions is a tap, anything more is a drag
                    // popup options dialog or start direct camera view
                    if (SettingsStore.getInstance().getBoolean(context.getString(StringIds.showCameraDialogKey), CameraUtil.TRUE_VALUE) && items.size() > 0) {
                        CameraDialog.showDialog((ReceiverViewActivity) MultiMediaVirtualDriver.getInstance().getActivityContext());
                    } else {
                        CameraUtil.switchCamera2();
                    }
                }
                return true;
            } else {
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        }
    };

    public View.OnTouchListener getFabTouchListener() {
        return fabTouchListener;
    }

    public ViewportRenderer getViewportHandler() {
        return viewportHandler;
    }

    public SizeAwareSoftKeyboard getSoftKeyboard() {
        return softKeyboard;
    }

    /**
     * Static accessor used by the anonymous viewport listener in initialize.
     */
    static ViewportControllerFactory.ViewportListener getCallback(SessionContext self) {
        return self.callback;
    }

    /**
     * Holds the activity weakly so a pending failure callback doesn't keep a finished activity
     * alive; the raw Consumer's argument is cast to Exception.
     */
    Consumer createErrorHandler(final ReceiverViewActivity activity, final SessionUiController controller) {
        WeakReference<ReceiverViewActivity> that = new WeakReference<>(activity);
        return (ex) -> onSetupFailed(that, controller, (Exception) ex);
    }

    /**
     * Both blocking settings default to true when unset; failures go through createErrorHandler
     * and end in an error dialog.
     */
    public void setupAppProtection(final ReceiverViewActivity activity,
                                   final Profile profile,
                                   final SessionUiController controller) {
        final SettingsStore settings = SettingsStore.getInstance();
        final Consumer onInitializationFailed = createErrorHandler(activity, controller);
        final boolean blockProtectedApps = settings.getBoolean(SessionManager.getInstance().getContext().getString(StringIds.blockProtectedAppsKey), Boolean.TRUE);
        final boolean blockScreenCapture = settings.getBoolean(SessionManager.getInstance().getContext().getString(StringIds.blockScreenCaptureKey), Boolean.TRUE);
        final AppProtection appProtection = AppProtection.Companion.getInstance();
        ClientUtil.applyAppProtection(profile, appProtection, blockProtectedApps, blockScreenCapture, onInitializationFailed);
    }

    /**
     * With the new toolbar the button is hidden as GONE and not stored, so fab stays null and only
     * the new-toolbar paths run. Otherwise it is stored, hidden, wired to the listener,
     * positioned, and given its icon for an empty list.
     */
    public void setupFab(FloatingActionButton fab, View.OnTouchListener listener, Resources resources) {
        if (ToolbarUtil.Companion.isNewToolbarEnabled()) {
            fab.setVisibility(View.GONE);
        } else {
            this.fab = fab;
            fab.hide();
            this.fab.setSize(FloatingActionButton.SIZE_AUTO);
            this.fab.setOnTouchListener(listener);
            CameraUtil.positionFab(this.fab, resources);
            updateFabIcon(new ArrayList<>());
        }
    }

    public void refreshContentView() {
        if (contentView != null) {
            contentView.invalidate();
        }
    }

    /**
     * The copy is marked as having no keys, so a later handleConfigChange with a hardware keyboard
     * attached reports a keyboard change against it.
     */
    @Override
    public void onActivityResumed(AppCompatActivity activity, Configuration configuration) {
        logSessionUi("SessionUIContext: Activity creation started. Initializing configuration and setting up the activity window.");
        this.activity = activity;
        this.configuration = new Configuration(configuration);
        // Record the configuration as having no hardware keyboard
        this.configuration.keyboard = Configuration.KEYBOARD_NOKEYS;
        super.onActivityResumed(activity, this.configuration);
    }

    @Override
    public void reapplyDexSystemKeys() {
        logSessionUi("SessionUIContext: Activity pause detected. Saving session state and releasing temporary resources.");
        super.reapplyDexSystemKeys();
    }

    @Override
    public void attachActivity(AppCompatActivity activity) {
        logSessionUi("SessionUIContext: Activity resume detected. Restoring session state and reinitializing resources.");
        super.attachActivity(activity);
    }

    /**
     * Returns false when the security patch level is unsupported; otherwise compares against the
     * real display size, which needs an activity already stored by onActivityResumed.
     */
    public boolean isScreenSize(int screenWidth, int screenHeight) {
        if (!ScaleUtils.isSecurityPatchSupported(activity, Build.VERSION.SECURITY_PATCH))
            return false;

        Point point = ReceiverViewUtils.getRealDisplaySize(this.activity.getWindowManager());

        return (screenWidth == point.x && screenHeight == point.y);
    }

    /**
     * True only when immersive mode is off, the "allowSoftKeyboard" HDX preference is false
     * (default false), and a hardware keyboard is attached and not hidden. A keyboard reported as
     * KEYBOARD_NOKEYS always gives false.
     */
    public boolean isKeyboardAbsent(Configuration newConfig) {
        return !immersiveMode
                && !getHdxSetting().getBoolean("allowSoftKeyboard", false)
                && newConfig.keyboard != Configuration.KEYBOARD_NOKEYS
                && newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    MultiprocessSharedPreferences getHdxSetting() {
        return hdxSetting;
    }

    public MultiprocessSharedPreferences getSoftKeyboardSetting() {
        return softKeyboardSetting;
    }

    /**
     * Returns 0 when no content view has been set.
     */
    public int getRootHeight() {
        return contentView != null ? contentView.getRootView().getHeight() : 0;
    }

    /**
     * Returns 0 when no content view has been set.
     */
    public int getRootWidth() {
        return contentView != null ? contentView.getRootView().getWidth() : 0;
    }

    public SessionSizeListener getSession() {
        return session;
    }

    public ViewportManager getKeyboardController() {
        return keyboardController;
    }

}
