/*
 * Builds a remote session's engine and UI in a fixed order of calls that share state through
 * instance fields. preEngineInit stores the profile and intent and creates the settings
 * connection, UI core, handler and viewport renderer. createEngine builds the engine from the
 * profile and registers this initializer, though setEngine can also assign the field directly.
 * postEngineInit binds engine and UI core, reads the mobile-friendly flag and fetches the
 * viewport. start then runs pre-launch setup, the connection launch and the viewport resize, and
 * each step reads fields set by an earlier one.
 */
package com.pelvaro.hdx.client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Handler;

import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.sens.SensVCInitializer;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.gui.sessionUiConnection.CursorPositionListener;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector2;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.hdx.client.util.LocalizableException;
import com.pelvaro.util.LogFacade;
import audio.FeatureFlags;
import app.session2.SessionLauncher;
import app.receiver.ReceiverViewUtils;
import input.InputEventQueue;
import app.geometry.Rect2;
import app.store.SessionConnection;
import app.input2.ViewportManager;

import java.util.concurrent.ConcurrentHashMap;

public class SessionInitializer {

    private Handler mainHandler;
    private SensVCInitializer sensInitializer;
    private MRVCInitializer mrvcInitializer;
    private SessionUiConnector previousUi;
    private InputEventQueue inputHandler;
    private DialogManager dialogManager;
    private ViewportRenderer layoutManager;
    private ViewportManager viewport;
    private Bitmap appIcon;
    private Context context;
    private FeatureFlags configManager;
    private SessionUiConnector2 sessionCore;
    private Intent launchIntent;
    private SessionConnection settingsHelper;
    /**
     * Starts as the null-object callback and is replaced when SessionUiConnector hands one back
     * through the lambda built in launchConnection.
     */
    private IMtVcTouchEventsCallback touchCallback = IMtVcTouchEventsCallback.NullTouchEventsCallback;
    /**
     * Set in postEngineInit and read in launchConnection, so postEngineInit must run before start.
     */
    private boolean mobileFriendly;
    private CursorPositionListener sessionState;
    private BooleanSource connectionCheck;
    private ImeVirtualDriver imeDriver;
    private IcaSessionManager engine;
    private Profile profile;
    /**
     * Supplier that always answers true, passed to the UI core as its window supplier in
     * postEngineInit.
     */
    private BooleanSource focusCheck = SessionInitializer::alwaysTrue;
    private SessionManager sessionManager;

    public SessionInitializer(SessionManager sessionManager, Context context) {
        this.sessionManager = sessionManager;
        this.context = context;
    }

    private void setTouchCallback(IMtVcTouchEventsCallback mtVcTouchEventsCallback) {
        this.touchCallback = mtVcTouchEventsCallback;
    }

    private static boolean alwaysTrue() {
        return true;
    }

    /**
     * Needs settingsHelper and profile from preEngineInit; it checks the current resource
     * configuration against the profile for immersive keyboard use.
     */
    private boolean checkConfiguration() {
        return this.settingsHelper.isImmersiveKeyboard(this.context.getResources().getConfiguration(), this.profile);
    }

    /**
     * Supplies the constant 0 as the IntValue argument of initializeSession.
     */
    private static int defaultValue() {
        return 0;
    }

    /**
     * No-op dialog callback handed to DialogManager.
     */
    private static void ignoreDialog(DialogInterface dialogInterface) {
        // do nothing
    }

    /**
     * Uses fields set by preLaunchConnection (appIcon, inputHandler, dialogManager,
     * sensInitializer) and postEngineInit (mobileFriendly), so it must follow both.
     */
    private void launchConnection() {
        LogFacade.logVerbose("SessionInitializer", "Starting launch connection");
        SessionInitializer self = this;
        previousUi = new SessionUiConnector(
            profile,
            appIcon,
            mainHandler,
            inputHandler,
            dialogManager,
            layoutManager,
            configManager,
            engine,
            context,
            sensInitializer.getSensVcCallbackHost(),
            touchEventsCallback -> self.setTouchCallback(touchEventsCallback),
            mobileFriendly);
        // The session is prepared before the connection is launched.
        previousUi.prepareSession();

        try {
            previousUi.launchConnection();
            // Only a successful launch assigns imeDriver; after a LocalizableException it keeps
            // its earlier value.
            imeDriver = previousUi.getImeDriver();
        } catch (LocalizableException localizableException) {
            // The failure is shown to the user and not rethrown, so start continues into
            // applyViewport.
            ReceiverViewUtils.showErrorDialog(dialogManager, localizableException, context);
        }
        LogFacade.logVerbose("SessionInitializer", "Launch connection done");
    }

    /**
     * Sizes the viewport from the origin using the calculator's width and height for the current
     * orientation; viewport comes from postEngineInit.
     */
    private void applyViewport() {
        LogFacade.logVerbose("SessionInitializer", "Post launch connection started");
        int orientation = this.context.getResources().getConfiguration().orientation;
        int sessionWidth = this.sessionCore.getSessionSizeCalculator().getWidth(orientation);
        int sessionHeight = this.sessionCore.getSessionSizeCalculator().getHeight(orientation);
        this.viewport.resizeSession(0, 0, sessionWidth, sessionHeight, false);
        LogFacade.logVerbose("SessionInitializer", "Post launch connection ended");
    }

    private void preLaunchConnection() {
        LogFacade.logVerbose("SessionInitializer", "pre launch connection started");
        byte[] byteArrayExtra = this.launchIntent.getByteArrayExtra("AppIcon");
        // A missing AppIcon extra leaves appIcon null, and so does byte data that BitmapFactory
        // cannot decode.
        this.appIcon = byteArrayExtra != null ? BitmapFactory.decodeByteArray(byteArrayExtra, 0, byteArrayExtra.length) : null;
        Rect2 colorSpaceFlagApplied = new Rect2();
        IntValue intValue = SessionInitializer::defaultValue;
        MediaRouter mediaRouter = (MediaRouter) this.context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        DisplayManager displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
        // sessionCore is both the receiver and an argument here; the second argument is passed as
        // null.
        this.sessionCore.initializeSession(this.profile, null, colorSpaceFlagApplied, this.sessionCore,
                this.context, intValue, this.mainHandler, mediaRouter, displayManager);

        // Reads the engine's connection, so createEngine or setEngine must have run first.
        this.sensInitializer = new SensVCInitializer(this.sessionCore.getUiHandler(),
                this.engine.getWindowContextInstance().getConnection());
        this.sensInitializer.initSensVC(this.context, this.engine);
        // The input source exists only after initializeSession, and dialogManager is built from it
        // on the next line.
        this.inputHandler = this.sessionCore.getInputEventSource();
        this.dialogManager = new DialogManager(this.context, this.mainHandler, this.inputHandler,
                SessionInitializer::ignoreDialog, this.engine.getWindowManager());
        // Same size calculation as applyViewport, giving the renderer its size before the
        // connection launches.
        int orientation = this.context.getResources().getConfiguration().orientation;
        int sessionWidth = this.sessionCore.getSessionSizeCalculator().getWidth(orientation);
        int sessionHeight = this.sessionCore.getSessionSizeCalculator().getHeight(orientation);
        this.layoutManager.setSize(sessionWidth, sessionHeight);
        LogFacade.logVerbose("SessionInitializer", "Pre launch connection ended");
    }

    /**
     * Creates the engine from the profile and registers this initializer with the session
     * manager's engine under sessionIndex, passing parameterMap along.
     */
    public IcaSessionManager createEngine(ConcurrentHashMap parameterMap, int sessionIndex) {
        LogFacade.logVerbose("SessionInitializer", "Engine creation started");
        this.engine = SessionLauncher.createEngineFor(this.profile);
        // The connection is attached before registration and before preLaunchConnection reads it
        // back through getConnection.
        this.engine.getWindowContextInstance().setConnection(this.settingsHelper);
        SessionLauncher.registerSession(this.sessionManager.getSessionEngine(), sessionIndex, this,
                this.profile, parameterMap);
        LogFacade.logVerbose("SessionInitializer", "Engine sessionId=" + this.engine.getWindowContextInstance().getSessionId());
        return this.engine;
    }

    public IcaSessionManager getEngine() {
        return this.engine;
    }

    public void postEngineInit() {
        // The UI core's show action runs before any other binding.
        this.sessionCore.getShowAction().run();
        LogFacade.logVerbose("SessionInitializer", "Post engine init started");
        DeviceId.getInstance().init(context);
        this.engine.setUiConnection(this.sessionCore);
        this.sessionCore.setSessionEngine(this.engine);
        this.mrvcInitializer.registerMRVCForInstance(this.engine, null);
        this.sessionCore.setWindowSupplier(this.focusCheck);
        this.sessionCore.setViewportHandler(this.layoutManager);
        this.sessionCore.initialize(this.context);
        this.sessionCore.attachMobileDeviceController(this.mrvcInitializer);
        this.engine.getWindowManager().getDialogManager().setActivity(null);
        // Stored for applyViewport, which resizes the session through it.
        this.viewport = this.sessionCore.getKeyboardController();
        // "MobileFriendly" wins when present and "MobileFriendlyKey" is only the fallback; with
        // only MobileFriendlyKey=true the result is true, and with neither it is false.
        this.mobileFriendly = this.launchIntent.getBooleanExtra("MobileFriendly", this.launchIntent.getBooleanExtra("MobileFriendlyKey", false));
        this.engine.getWindowContextInstance().setMobileFriendly(this.mobileFriendly);
        this.sessionCore.setupUsbMonitoring();
        LogFacade.logVerbose("SessionInitializer", "Post engine init done");
    }

    /**
     * First step: everything later depends on the fields set here.
     */
    public void preEngineInit(Intent intent, Profile profile) {
        LogFacade.logVerbose("SessionInitializer", "Starting pre-engine init");
        this.profile = profile;
        this.launchIntent = intent;
        this.configManager = FeatureFlags.getInstance();
        this.settingsHelper = new SessionConnection(this.context);
        this.settingsHelper.setIntent(intent);
        this.settingsHelper.loadStoreFlags();
        this.mrvcInitializer = new MRVCInitializer();
        this.sessionCore = new SessionUiConnector2();
        // The same UI handler is later shared by DialogManager and SessionUiConnector.
        this.mainHandler = this.sessionCore.getUiHandler();
        this.sessionState = this.sessionCore.getViewportCache();
        SessionInitializer self = this;
        this.connectionCheck = self::checkConfiguration;
        // The renderer is built on the UI core's viewport cache.
        this.layoutManager = new ViewportRenderer(this.sessionState);
        LogFacade.logVerbose("SessionInitializer", "Pre-engine init over");
    }

    /**
     * Overwrites the engine used by every later step.
     */
    public void setEngine(IcaSessionManager engine) {
        this.engine = engine;
    }

    /**
     * The order is required: preLaunchConnection sets the fields launchConnection consumes, and
     * the viewport is resized only after launch.
     */
    public void start() {
        preLaunchConnection();
        launchConnection();
        applyViewport();
    }
}
