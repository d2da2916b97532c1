/*
 * Connects the session UI to the engine in two calls. prepareSession runs setup steps in a fixed
 * order: platform, locale, connection parameters, splash and state observer, channel host,
 * multitouch host, then display. launchConnection then starts the engine and, when keyboard sync
 * is on, keeps the IME driver. Each engine state notification is posted to the main handler, where
 * the session-ready path queues a no-op ping and, once the splash is gone, offers the gesture
 * prompt, records the launch for NPS and may request a session size change. Touch data headed for
 * the host is queued on the input executor.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import app.receiver.NpsLaunchTracker;
import app.receiver.PermissionDialogController;
import app.receiver.ReceiverConfigHolder;
import app.ui2.GestureSettingsItem;
import audio.FeatureFlags;
import input.InputEventQueue;
import splash.SplashDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.AppVersion;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ObservableRelay;
import com.pelvaro.hdx.client.accessibility.AccessibilityUtil;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.StackException;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import java.sql.Timestamp;
import java.util.Observable;

/**
 * This class handles the bridge between the session UI and the HDX client engine. It manages
 * the initialization, connection, and configuration of the session, including parameters like
 * profiles, settings, and user interaction callbacks.
 */
public class SessionUiConnector {
    /**
     * Receives the logging-wrapped callback built in registerCallbackWithLogging, so touch data
     * given to it reaches the host through the input executor.
     */
    @FunctionalInterface
    public interface TouchCallbackRegistrar {

        void register(IMtVcTouchEventsCallback callback);
    }

    private final com.pelvaro.hdx.client.icaprofile.Profile icaProfile;
    private final IcaSessionManager engine;
    private final Handler handler;
    private final Bitmap bitmap;
    private final Context context;
    /**
     * Queue for the ping packets and outgoing touch data; the main handler is used for everything
     * else posted here.
     */
    private final InputEventQueue executor;
    private final FeatureFlags featureSet;
    private PermissionDialogController sessionConfig;
    /**
     * Stays null unless launchConnection finds keyboard sync enabled in the profile.
     */
    private ImeVirtualDriver imeDriver;
    private final DialogManager displayHolder;
    private final ViewportRenderer launchState;
    private SplashDialog splashDialog;
    /**
     * Set when the prompt is queued or the user dismisses it, so the gesture prompt is queued at
     * most once for this connector.
     */
    private boolean gesturePromptShown = false;
    /**
     * Makes reportNpsLaunch record at most one launch, whether it is reached through the splash
     * dismissal or through the session-ready path.
     */
    private boolean npsLaunchReported = false;
    /**
     * True for a resolution reconnect, which suppresses the gesture prompt.
     */
    private boolean reconnecting;
    private final TouchCallbackRegistrar touchCallbackRegistrar;
    /**
     * True only when the context is a ReceiverViewActivity that is already on a One UI 7 DeX
     * screen at construction. correctSessionSize then skips its request, so a request is made only
     * when this check fails here but a DeX screen or client-side scaling holds at session ready.
     */
    private boolean sessionSizeChangeNeeded = false;

    public SessionUiConnector(com.pelvaro.hdx.client.icaprofile.Profile profile, Bitmap logo, Handler mainHandler, InputEventQueue queue,
                              DialogManager dialogManager, ViewportRenderer state, FeatureFlags settings,
                              IcaSessionManager manager, Context context, PermissionDialogController configController,
                              TouchCallbackRegistrar touchHost, boolean resolutionReconnect) {
        icaProfile = profile;
        engine = manager;
        handler = mainHandler;
        bitmap = logo;
        this.context = context;
        executor = queue;
        featureSet = settings;
        sessionConfig = configController;
        imeDriver = null;
        reconnecting = resolutionReconnect;
        displayHolder = dialogManager;
        launchState = state;
        touchCallbackRegistrar = touchHost;
        sessionSizeChangeNeeded = context instanceof com.pelvaro.hdx.client.gui.ReceiverViewActivity &&
                DeviceEdgeCase.isOnOneUi7DeXScreen((com.pelvaro.hdx.client.gui.ReceiverViewActivity)context);
    }

    // --- Initialization Phase (Warmup) ---

    // PrepareAndSetupSubItems-ReadPlatformFeatures
    private boolean readPlatformFeatures() {
        LogFacade.logVerbose("LaunchEngineConnection", "PrepareAndSetupSubItems-ReadPlatformFeatures");
        PlatformUtils.initPlatform();
        return true;
    }

    // PrepareAndSetupSubItems-ConfigureLocale
    private boolean configureLocale() {
        LogFacade.logVerbose("LaunchEngineConnection", "PrepareAndSetupSubItems-ConfigureLocale");
        EngineStrings.resolveLocale(icaProfile);
        EngineStrings.loadEngineStrings();
        return true;
    }

    // PrepareAndSetupSubItems-InitEngineConnectionParam
    private boolean configureConnectionParams() {
        LogFacade.logVerbose("LaunchEngineConnection", "PrepareAndSetupSubItems-InitEngineConnectionParam");
        // The retry count is read from the profile's user/WFClient/TransportReconnectRetries key.
        engine.setMaxRetries(com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.getInt(
                icaProfile, com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.key("user", "WFClient", "TransportReconnectRetries"), 10, 1));
        engine.setProfile(icaProfile);
        engine.setHandler(handler);
        engine.setCursorVisible(com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.getBoolean2(
                icaProfile, ICAProfile.smartCardSupportDetectedKey, false));
        return true;
    }

    private boolean initInputHandler() {
        // Must run before initDisplay and before any state notification, because both use
        // splashDialog and it is first assigned here. Dismissing the splash triggers the
        // post-splash steps, and dismissing the gesture prompt only marks it as shown.
        splashDialog = new SplashDialog(context, bitmap, dialogInterface
                -> onSplashDismissed(dialogInterface), dialogInterface
                -> onGesturePromptDismissed(dialogInterface), engine.getWindowContextInstance().isHidden());
        ObservableRelay relay = new ObservableRelay();
        // The observable and its argument are ignored, so every notification from the engine leads
        // to onSessionReady.
        relay.addObserver((observable, object)
                -> onStateChanged(observable, object));
        engine.setExtraObserver(relay);
        engine.setSessionSettings(splashDialog);
        return true;
    }

    private boolean applySessionConfig() {
        engine.setSensChannel(sessionConfig.getHost());
        return true;
    }

    private boolean registerTouchCallback() {
        // When the host supplies its touch callback, registration is moved onto the main handler
        // through postTouchCallback.
        engine.setMultitouchHost(new com.pelvaro.client.module.vd.multitouch.IMultitouchVirtualChannelHost() {
            @Override
            public void setMultitouchSupport(boolean multitouchEnabled) {
                // Multitouch input is chosen through the scroll mode; the host's support is only logged.
                LogFacade.logVerbose("LaunchEngineConnection", "Multitouch support from host: " + multitouchEnabled);
            }

            @Override
            public void setMtVcEventsCallback(IMtVcTouchEventsCallback callback) {
                postTouchCallback(callback);
            }
        });
        return true;
    }

    // PrepareAndSetupSubItems-InitEngineDisplay
    private boolean initDisplay() {
        LogFacade.logVerbose("LaunchEngineConnection", "PrepareAndSetupSubItems-InitEngineDisplay");
        engine.setDisplay(new com.pelvaro.hdx.client.session.SessionContext(
                launchState, displayHolder, displayHolder));
        engine.setSessionSettings(splashDialog);
        engine.dispatchInput(new DisplayStateListener() {
            @Override
            public void displayWindowed(com.pelvaro.client.session.DisplayStateEvent event) {
            }

            @Override
            public boolean preDisplayChange(com.pelvaro.client.session.DisplayStateEvent event) {
                return false;
            }

            @Override
            public void displaySeamless(com.pelvaro.client.session.DisplayStateEvent event) {
            }

            @Override
            public void displayFullScreen(com.pelvaro.client.session.DisplayStateEvent event) {
            }

            @Override
            public void displayOff(com.pelvaro.client.session.DisplayStateEvent event) {
                // Display-off is the only handled state, and it requests a garbage collection;
                // preDisplayChange always answers false.
                System.gc();
            }
        });
        return true;
    }

    // --- Connection Launch Phase (Launch Engine Connection) ---

    public void launchConnection() throws FatalModuleException, StackException {
        LogFacade.beginStep("LaunchEngineConnection", "LaunchConnection");
        LogFacade.logInfoFeature("LaunchConnectionWorkItem", "HDXSessionLaunch", "Launching the connection to the engine.");
        // If launch throws, the exception propagates and imeDriver stays null.
        engine.launch();
        
        if (com.pelvaro.hdx.client.icaprofile.Profile.ProfileValues.getBoolean2(icaProfile, ICAProfile.keyboardSyncKey, false)) {
            LogFacade.logVerbose("Featureflag_IME", "m_imeVirtualDriver is initialized.");
            // The IME driver is taken from the stack on top after a successful launch.
            imeDriver = engine.peekStack().getImeDriver();
        } else {
            LogFacade.logVerbose("Featureflag_IME", "m_imeVirtualDriver is not initialized.");
        }
        
        LogFacade.endStep("LaunchEngineConnection", "LaunchConnection");
        LogFacade.logInfoFeature("LaunchConnectionWorkItem", "HDXSessionLaunch", "Engine connection successfully established and session is now active.");
    }

    // Moves the legacy gesture guide setting into the multiprocess gesture preferences.
    void migrateGesturePrefs() {
        // This runs on every prompt check, but it becomes a no-op once the legacy key has been
        // removed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("showggatstartupkey")) {
            return;
        }
        boolean showGestureGuide = prefs.getBoolean("showggatstartupkey", true);
        // The value is copied into the multiprocess preferences before the legacy key is removed,
        // so the setting survives the move.
        MultiprocessPreferenceHelper.getPreferences(context, "GesturePrefsFile").putBoolean("GesturePrefsKey", showGestureGuide);

        SharedPreferences.Editor edit = prefs.edit();

        edit.remove("showggatstartupkey");
        edit.apply();
    }

    private void maybeShowGesturePrompt() {
        migrateGesturePrefs();
        // The content view is refreshed on every call, even when no prompt is shown.
        SessionUiController.getInstance().getSessionUi().refreshContentView();
        // Each condition can block the prompt: device type, DeX dual mode, shared multi-window,
        // reconnect, a hidden in-session menu, the user preference, no touchscreen, or touch
        // exploration being active.
        if (!gesturePromptShown
                && !DeviceEdgeCase.isZebraWorkstation(context)
                && !DeviceEdgeCase.isRelianceJioDevice(Build.BRAND, Build.BOARD)
                && !DeviceEdgeCase.isOnDeXScreenAndInDualMode(context)
                && !TwiWindowManager.isSessionSharingAppMultiWindowActive()
                && engine != null
                && !reconnecting
                && !ReceiverConfigHolder.getSettings().getHideInSessionMenuValue()
                && MultiprocessPreferenceHelper.getPreferences(context, "GesturePrefsFile").getBoolean("GesturePrefsKey", true)
                && context.getPackageManager().hasSystemFeature("android.hardware.touchscreen")
                && !AccessibilityUtil.isTouchExplorationEnabled2(context)) {
            // The flag is set before enqueueing so that a second call made while the dialog is
            // pending does not queue another one.
            gesturePromptShown = true;
            engine.getWindowManager().getDialogManager().enqueueDialogItem(new GestureSettingsItem());
        }
    }

    private void reportNpsLaunch() {
        if (engine == null || npsLaunchReported) {
            return;
        }

        // An inactive session does not set the flag, so a later call can still record the launch.
        if (!engine.isSessionActive()) {
            return;
        }

        npsLaunchReported = true;
        LogFacade.logVerbose("NPS", "RVActivity.doPostLogonProcessing.detect succeeded launch.");
        // The launch is recorded in the "nps_data" preferences along with the app version name and
        // the current time in milliseconds.
        NpsLaunchTracker.trackLaunch(
                MultiprocessPreferenceHelper.getPreferences(context, "nps_data"),
                AppVersion.getVersionName(context),
                LogHelper.createLoggerOrNoop(
                        4,
                        4194304L,
                        "NPSSucceededLaunchDetect.handleLaunchCount."),
                System.currentTimeMillis()
        );
    }

    /**
     * The same two steps as the session-ready path, with their flags preventing a duplicate prompt
     * or a duplicate NPS record when both paths run.
     */
    private void onSplashDismissed(DialogInterface dialogInterface) {
        maybeShowGesturePrompt();
        reportNpsLaunch();
    }
    
    private void onGesturePromptDismissed(DialogInterface dialogInterface) {
        gesturePromptShown = true;
    }
    
    private boolean sendPingNop() {
        engine.peekStack().getWinstationDriver().writePacketPingNOP();
        return true;
    }

    private void onSessionReady() {
        // The ping is queued on every notification, whether or not the splash is showing.
        executor.post(() -> sendPingNop()
        );
        // While the splash is showing, only the prompt and the NPS record are deferred to its
        // dismissal; the log entries, size correction and SESSION_START event run only here. Every
        // notification that arrives after the splash closes repeats them.
        if (!splashDialog.isShowing()) {
            maybeShowGesturePrompt();
            reportNpsLaunch();
            LogFacade.endPhase("WaitForSessionLogin");
            LogFacade.logInfo("HDX_Session_Performance", "LaunchSessionEnd: " + System.currentTimeMillis());
            LogFacade.logInfoFeature("LaunchConnectionWorkItem", "HDXSessionLaunch", String.format("%s session launched successfully", com.pelvaro.hdx.client.util.SessionInfo2.getInstance().getSessionType()));
            // A context that is not a ReceiverViewActivity gives null, which makes
            // correctSessionSize do nothing.
            com.pelvaro.hdx.client.gui.ReceiverViewActivity activity = context instanceof com.pelvaro.hdx.client.gui.ReceiverViewActivity ? (com.pelvaro.hdx.client.gui.ReceiverViewActivity) context : null;
            correctSessionSize(sessionSizeChangeNeeded, activity);
            if (engine.getSessionView() != null) {
                engine.getSessionView().setStartTime(new Timestamp(System.currentTimeMillis()));
            }
            TapAnalytics.sendEventWithObject(TapEventName.SESSION_START, com.pelvaro.hdx.client.util.SessionInfo2.getInstance().toAnalyticsJson());
        }
    }

    void correctSessionSize(boolean z, com.pelvaro.hdx.client.gui.ReceiverViewActivity receiverViewActivity) {
        // For example, with z false and the activity now on a One UI 7 DeX screen, a size change
        // is requested; with z true, nothing happens whatever the screen.
        if (!z && receiverViewActivity != null &&
                (DeviceEdgeCase.isOnOneUi7DeXScreen(receiverViewActivity) || com.pelvaro.hdx.client.util.SessionInfo2.getInstance().isClientSideScaling())) {
            LogFacade.logVerbose("LaunchConnectionWorkItem", "correctSessionSizeIfSwitchedToDeXScreen or on Android 16 desktop mode, requesting session size change");
            receiverViewActivity.getSessionUi().requestSessionSizeChange(false, 0, true);
        }
    }

    // --- Input Handling & Touch Interactions ---

    private static boolean sendTouchData(com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback callback, com.pelvaro.client.module.vd.multitouch.MtVcTouchData data) {
        callback.sendTouchData(data);
        return true;
    }
    
    private void dispatchTouchData(com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback callback, com.pelvaro.client.module.vd.multitouch.MtVcTouchData data) {
        // Each touch packet is queued on the input executor instead of being sent on the thread
        // that produced it.
        executor.post(() -> sendTouchData(callback, data));
    }

    private void registerCallbackWithLogging(com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback callback) {
        // The wrapper registered here forwards each data item to dispatchTouchData, and from there
        // to the host's callback, with logging added around it.
        touchCallbackRegistrar.register(IMtVcTouchEventsCallback.Impl.wrapWithLogging(
                dataParams -> {
                    dispatchTouchData(callback, dataParams);
                },
                LogHelper.createLogger(4, 524288L, "IMtVcTouchEventsCallback.")));
    }
    
    private void postTouchCallback(com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback callback) {
        // Registration is posted to the main handler rather than done on the thread that delivered
        // the host's callback.
        handler.post(() -> registerCallbackWithLogging(callback));
    }

    // --- Session State & UI Updates ---

    private void onStateChanged(Observable observable, Object object) {
        handler.post(() -> onSessionReady());
    }

    // Helper method to get imeDriver
    public ImeVirtualDriver getImeDriver() {
        return imeDriver;
    }
    
    // --- Main Session Preparation Phase ---
    
    // PrepareAndSetupSubItems
    public void prepareSession() {
        LogFacade.beginStep("LaunchEngineConnection", "PrepareAndSetupSubItems");
        
        LogFacade.logInfoFeature("LaunchConnectionWorkItem", "HDXSessionLaunch", "Initializing platform features as part of engine connection setup.");
        
        // Initialize session parameters
        readPlatformFeatures();
        // Every setup step returns true and the results are not checked, so a failure can only
        // show up as an exception.
        configureLocale();
        configureConnectionParams();
        // The order is fixed: this step creates splashDialog, which initDisplay and the state
        // observer both depend on.
        initInputHandler();
        applySessionConfig();
        registerTouchCallback();
        // The display comes last, after the engine already has its profile, handler, observer,
        // channel host and multitouch host.
        initDisplay();
        
        LogFacade.endStep("LaunchEngineConnection", "PrepareAndSetupSubItems");
        LogFacade.logInfoFeature("LaunchConnectionWorkItem", "HDXSessionLaunch", "Platform features prepared and setup successfully.");
    }
}
