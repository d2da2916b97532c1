/*
 * Coordinates one remote session's UI with its session manager and a background protocol worker.
 * The constructor picks a UI connector, builds the worker from that connector's input source and
 * show and hide actions, and sets up a resizing controller and size checker. launchEngine creates
 * the session manager and sends the launch intent, then launchExperience sizes the viewport and
 * starts the connection. Teardown goes through disconnect or logoff, which post work items to the
 * worker. disconnect also schedules a process exit 500 ms later. Several methods return early when
 * no session is held.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import com.pelvaro.hdx.client.gui.sessionUiConnection.DisconnectWorkItem;
import workitems.LogoffWorkItem;
import app.analytics2.CasEventUtil;
import app.clipboard.ClipboardProvider;
import app.geometry.Size;
import app.receiver.PermissionDialogController;
import app.receiver.ReceiverViewUtils;
import app.resources.ResourceIds;
import app.session.SessionManagerClient;
import app.ui2.AlertDialogWrapper;
import app.ui2.CloseSessionDialog;
import audio.FeatureFlags;
import input.InputEventQueue;
import app.store.SessionConnection;
import sizing.ResizeChecker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.sens.SensVCInitializer;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.gui.FrameStatsView;
import com.pelvaro.hdx.client.gui.CallScope;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.SessionStatus;
import com.pelvaro.hdx.client.gui.UiServiceConnector;
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenConnector;
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenUtil;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingController;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingController2;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingExperienceContext;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingType;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingUtil;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.ExitMethod;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.hdx.client.util.LocalizableException;
import com.pelvaro.hdx.client.util.LockState;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.SslUtils;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

public class SessionUiController {
  /**
   * Created lazily by getInstance and read by the static disconnectSessions, which does nothing
   * until an instance exists.
   */
  private static SessionUiController instance = null;
  /**
   * Filled in by onMrvcCallback when the session handler delivers the host. Until the first
   * callback arrives it stays null.
   */
  private CallScope callbackHost;
  private ResizeChecker sizeChecker;
  /**
   * Holds either ResizingExperienceContext or ResizingController2, and each initResizing call
   * replaces it.
   */
  private ResizingController resizingContext;
  private volatile IcaSessionManager session = null;
  /**
   * Holds the session after disconnect clears the session field, so disconnectSessions can still
   * reach it. Both fields are volatile so that other threads see the hand-off.
   */
  private volatile IcaSessionManager disconnectingSession = null;
  /**
   * Guards scheduleExitProcess so the exit is posted once. Nothing in this class resets it.
   */
  boolean exitTaskRegistered = false;
  /**
   * Guards scheduleDisconnectTask. It is cleared only when the delayed check finds the external
   * display back, which lets a later call register again.
   */
  boolean disconnectTaskRegistered = false;
  private boolean launched = false;
  /**
   * Computed by initResizing. It gates onResizingType and tryFullscreenResize.
   */
  private boolean resizingEnabled = false;
  private SessionUiConnector2 sessionUi;
  private SessionConnectionController protocolWorker;

  public static SessionUiController getInstance() {
    if (instance == null) {
      instance = new SessionUiController();
    }
    return instance;
  }

  /**
   * Order matters: the protocol worker and ResizingExperienceContext both take state from
   * sessionUi, so it is built first. initResizing(false) always yields resizingEnabled false and a
   * ResizingController2.
   */
  public SessionUiController() {
    sessionUi = ExtendedScreenUtil.Companion.isExtendedScreenProcess() ? new ExtendedScreenConnector() : new SessionUiConnector2();
    protocolWorker = new SessionConnectionController(sessionUi.getInputEventSource(), sessionUi.getShowAction(), sessionUi.getHideAction());
    initResizing(false);
    setSizeChecker(new ResizeChecker());
  }

  /**
   * Stores the size in the resizing controller; getDisplaySize later reads it back from there, not
   * from the size checker.
   */
  public void applyResizing(final Size size) {
    resizingContext.setListener(size);
  }

  public void scheduleExitProcess(){
    // Add logging to indicate whether the exit process is already registered
    LogFacade.logInfoFeature("SessionUIController", "SessionEnd", "Checking if the exit process task needs to be registered.");

    if (exitTaskRegistered) {
      LogFacade.logInfoFeature("SessionUIController", "SessionEnd",
          "Exit process task is already registered, skipping registration.");
      return;  // Skip if the exit task is already registered
    }

    LogFacade.logInfoFeature("SessionUIController", "SessionEnd",
        "Registering the exit process task to ensure proper cleanup after session disconnection.");

    // Runs on the main thread after 500 ms. In disconnect this comes after the DisconnectWorkItem
    // has been posted to the worker.
    new Handler(Looper.getMainLooper()).postDelayed(SessionUiController::exitProcess, 500);

    exitTaskRegistered = true;  // Mark that the exit task has been registered
  }

  public void setResizingEnabled(boolean z) {
    resizingContext.setResizeEnabled(z);
  }

  public void setResizing(String resizingSurfaceKey, boolean isVisualReady) {
    resizingContext.applyFlag(resizingSurfaceKey, isVisualReady);
  }

  public ResizingType getResizingType() {
    return resizingContext.getResizingType();
  }

  /**
   * Returns false only when no checker is set. The constructor installs one, so that happens only
   * after setSizeChecker(null).
   */
  public boolean checkSize(int i, int i2) {
    ResizeChecker resizeChecker = this.sizeChecker;
    if (resizeChecker != null) {
      return resizeChecker.check(i, i2);
    }
    return false;
  }

  public void setDisplaySize(Size size) {
    ResizeChecker resizeChecker = this.sizeChecker;
    if (resizeChecker != null) {
      resizeChecker.update(size);
    }
  }

  public void setSizeChecker(ResizeChecker sizeChecker) {
    this.sizeChecker = sizeChecker;
  }

  /**
   * disconnect runs before finish and also schedules the process exit, so the activity closes with
   * the exit still pending.
   */
  void disconnectAndFinish(AppCompatActivity activity) {
    disconnect();
    activity.finish();
  }

  /**
   * Checks the lock state before any branch, so a locked state blocks all three paths. The logoff
   * path detaches the extended screen and posts a logoff but does not finish the activity. The
   * dialog path posts message 2 to the UI service, whose callback disconnects and finishes.
   * Otherwise the method disconnects and finishes at once. For example, a close-dialog choice
   * arrives with showDialog true, while a disconnect-dialog click arrives with showDialog false.
   */
  public void disconnectOrFinish(boolean runLogoff, boolean showDialog,
      final AppCompatActivity activity) {
    LockState.throwIfLocked();
    if (runLogoff) {
      getSessionUi().detachExtendedScreen(true);
      logoff();
    } else if (showDialog) {
      UiServiceConnector.Companion.getOrCreateInstance(activity).postMessage(new UiServiceConnector.MessageToBeSent(
          2,
          () -> finishSession(activity)
      ));
    } else {
      disconnectAndFinish(activity);
    }
  }

  private static void exitProcess() {
    System.exit(0);
  }

  private void finishSession(AppCompatActivity activity) {
    disconnectAndFinish(activity);
  }

  public SessionUiConnector2 getUiHost() {
    return sessionUi;
  }

  /**
   * Same effect as setResizing, but it holds the controller's lock, like onResizingType.
   */
  public synchronized void setResizingMode(final String type, final boolean scaled) {
    resizingContext.applyFlag(type, scaled);
  }

  /**
   * Dropped silently unless initResizing enabled resizing.
   */
  public synchronized void onResizingType(ResizingType resizingType) {
    if (resizingEnabled) {
      resizingContext.setResizingType(resizingType);
    }
  }

  public CursorPositionListener getCanvas() {
    return sessionUi.getViewportCache();
  }

  public CursorPositionListener getRenderer() {
    return sessionUi.getDelegatingViewportListener();
  }

  /**
   * Reached 5 s after scheduleDisconnectTask. If the display is back, it clears the flag so a
   * later call can reschedule. Otherwise it disconnects the singleton and finishes the activity.
   * Any exception from the check or the teardown ends the method without logging.
   */
  void handleExternalDisplayChange(Activity activity, BooleanSource getResourceBooleanSource) {
    try {
      if (getResourceBooleanSource.getAsBoolean()) {
        LogFacade.logInfoFeature("SessionUIController", "SessionEnd", "External display reconnected, resuming session.");
        disconnectTaskRegistered = false;
      } else {
        LogFacade.logInfoFeature("SessionUIController", "SessionEnd",
            "Session is being disconnected after the external display was disconnected and not reconnected within the tolerance period.");
        getInstance().disconnect();
        activity.finish();
      }
    } catch (Exception e) {
      return;
    }
  }

  private static boolean isDesktopDisplayActive(Activity activity) {
    return PlatformUtils.hasSamsungDesktopDisplay((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE));
  }

  private void checkExternalDisplay(Activity activity) {
      handleExternalDisplayChange(activity, ()-> isDesktopDisplayActive(activity));
  }

  /**
   * Posts the delayed display check only in desktop mode. Outside desktop mode the flag stays
   * false, so every later call checks again.
   */
  public void scheduleDisconnectTask(Activity activity) {
    LogFacade.logInfoFeature("SessionUIController", "SessionEnd",
        "Checking if disconnect session task registration is required");

    if (disconnectTaskRegistered) {
      LogFacade.logInfoFeature("SessionUIController", "SessionEnd",
          "Disconnect session task is already registered, skipping re-registration.");
      return;
    }
    if (sessionUi.isDesktopMode()) {
      LogFacade.logInfoFeature("SessionUIController", "SessionEnd",
          "Registering disconnect session task as it is required for DeX dual mode.");
      new Handler(Looper.getMainLooper()).postDelayed(() -> checkExternalDisplay(activity), 5000);
      disconnectTaskRegistered = true;
    }
  }

  /**
   * The dialog's choice callback goes through disconnectOrFinish with showDialog true. When the
   * dialog should not show, the same path runs with disconnect chosen. A session must be held,
   * because getSession() is dereferenced here.
   */
  public void checkDisconnect(final AppCompatActivity activity) {
    CloseSessionDialog closeSessionDialog = new CloseSessionDialog(activity, getSession().getProfile(), logoff -> handleDisconnectChoice(activity, logoff));
    if (closeSessionDialog.shouldShowDialog()) {
      getSession().getWindowManager().getDialogManager().enqueueAndShow(closeSessionDialog, true);
    } else {
      disconnectOrFinish(false, true, activity);
    }
  }

  private void handleDisconnectChoice(AppCompatActivity activity, boolean runLogoff) {
    disconnectOrFinish(runLogoff, true, activity);
  }

  /**
   * The positive button of either variant calls disconnectOrFinish with showDialog false, so a
   * click logs off or disconnects and finishes directly. The negative button has no listener.
   * Without a session the dialog is never queued.
   */
  public void showDisconnectDialog(final boolean runLogoff, final AppCompatActivity activity) {
    AlertDialogWrapper wrap = new AlertDialogWrapper();
    DialogInterface.OnClickListener listener = (d,i)-> onDisconnectDialogClick(runLogoff, activity, d, i);
    if (runLogoff) {
      wrap.setTitleResId(ResourceIds.logoffTitle);
      wrap.setIconResId(ResourceIds.logoffMessage);
      wrap.setButton(DialogInterface.BUTTON_POSITIVE, ResourceIds.logoffLabel, listener);
    } else {
      wrap.setIconResId(ResourceIds.disconnectMessage);
      wrap.setButton(DialogInterface.BUTTON_POSITIVE, ResourceIds.disconnectLabel, listener);
    }
    wrap.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceIds.cancelLabel, null);
    IcaSessionManager engine = getSession();
    if (engine != null) {
      engine.getWindowManager().getDialogManager().enqueueDialogRequest(wrap);
    }
  }

  private void onDisconnectDialogClick(boolean runLogoff, AppCompatActivity activity, DialogInterface dialog, int which) {
    disconnectOrFinish(runLogoff, false, activity);
  }

  // Accepts any size while resizing is off; otherwise only a size that switches to fullscreen H264.
  public boolean tryFullscreenResize(int width, int height) {
    if (!resizingEnabled) {
      return true;
    }
    // When resizing is enabled, the controller must be active and accept the size. Accepting it
    // switches the mode to MainWindowFullscreenH264 with scaling on, through the synchronized
    // setter.
    if (resizingContext.isActive() && resizingContext.canResize(width, height)) {
      setResizingMode(ResizingType.MainWindowFullscreenH264.name(), true);
      return true;
    }
    return false;
  }

  /**
   * Shows the disconnect prompt. A disconnect from a desktop session with the toolbar enabled
   * shows the close-session dialog instead.
   *
   * @param runLogoff true to log off, false to disconnect.
   */
  public void showDisconnectPrompt(final boolean runLogoff, final AppCompatActivity activity) {
    if (!runLogoff && isDesktopSession(activity)) {
      checkDisconnect(activity);
    } else {
      showDisconnectDialog(runLogoff, activity);
    }
  }

    /**
     * A null session falls to the callback-host path, which logs a warning and returns null.
     */
    public CallScope registerMrvcHost(MRVCInitializer mrvcInitializer, final Activity activity) {
        return session != null && session.getWindowContextInstance()
                .getConnection().isSensEnabled()
                ? registerMrvcInstance(mrvcInitializer, activity)
                : registerMrvcCallbackHost(mrvcInitializer, activity);
    }

    private CallScope registerMrvcCallbackHost(MRVCInitializer mrvcInitializer,
            final Activity activity) {
        if (session == null) {
            LogFacade.logWarningFeature("SessionUIController", "HDXSessionLaunch", "Engine is null during MRVC callback host registration. This may occur if the session window starts and closes quickly.");
            return null;
        }
        // The listener fires later. Until then the initializer receives whatever callbackHost
        // held, which is null before the first callback.
        session.getSessionHandler().addListener(1, (i, o) -> onMrvcCallback(activity, i, o));
        mrvcInitializer.setMRVCCallbackHost(callbackHost);
        return callbackHost;
    }

    private CallScope registerMrvcInstance(MRVCInitializer mrvcInitializer,
            final Activity activity) {
        // With the sensor channel enabled, rotations go straight to the activity and no handler
        // listener is registered.
        CallScope.OrientationListener orientationListener = rotation -> applyOrientation(activity, rotation);
        mrvcInitializer.registerMRVCForInstance(session, orientationListener);
        return mrvcInitializer.getMrvcCallbackHost();
    }

    private void onMrvcCallback(final Activity activity, int i, Object o) {
        // Casts the payload, so a payload that is not a CallScope throws ClassCastException.
        callbackHost = (CallScope) o;
        callbackHost.setOrientationListener(orientation -> setOrientation(activity, orientation));
        callbackHost.cleanupCaptureFiles();
    }

    private static void applyOrientation(Activity activity, int rotation) {
        activity.setRequestedOrientation(rotation);
    }

  public boolean isLaunched() {
    return launched;
  }

  public boolean isResizing() {
    return resizingContext.isResizing();
  }

  public boolean isFullscreen() {
    return resizingContext.getResizingType() == ResizingType.MainWindowFullscreenH264;
  }

  public boolean isResizingActive() {
    return resizingContext.isActive();
  }

  /**
   * The engine and the connection are attached before the intent is sent, so the session sees
   * both. The intent is recorded on the connection afterwards.
   */
  SessionConnection startSession(SessionInitializer sessionInitializer, SessionManagerClient sessionManagerClient, Context applicationContext, IcaSessionManager engine, Intent intent) {
    sessionInitializer.setEngine(engine);
    SessionConnection sessionConnection = new SessionConnection(applicationContext);
    engine.getWindowContextInstance().setConnection(sessionConnection);
    sessionManagerClient.sendIntentToSession(sessionInitializer, intent);
    sessionConnection.setIntent(intent);
    return sessionConnection;
  }

  public SessionConnection launchEngine(final Activity activity, Intent intent) {
    SessionManager sessionManager = SessionManager.getInstance();
    sessionManager.setApplication(activity.getApplication());
    sessionManager.setContext(activity.getApplicationContext());
    SessionManagerClient sessionManagerClient = SessionManagerClient.getInstance();
    // Each call replaces any held session with a new manager without disconnecting the old one.
    session = new IcaSessionManager();
    return startSession(new SessionInitializer(sessionManager, activity.getApplicationContext()), sessionManagerClient, activity.getApplicationContext(), getSession(), intent);
  }

  /**
   * Both conditions are required. Example: resource type "desktop" matches case-insensitively, but
   * if the flag is off (it defaults to false) the result is false.
   */
  public boolean isDesktopSession(final AppCompatActivity sessionActivity) {
    boolean isFullScreenResourceType = "DESKTOP".equalsIgnoreCase(sessionActivity.getIntent().getStringExtra("IcaResourceType"));
    boolean hasRdsToolbarEnabled = FeatureFlags.getInstance().getBoolean(sessionActivity.getString(ResourceIds.rdsToolbarKey), Boolean.FALSE) && ToolbarUtil.Companion.isNewToolbarEnabled();
    return isFullScreenResourceType && hasRdsToolbarEnabled;
  }

  public void launchExperience(final ReceiverViewActivity activity,
      final Handler uiThreadHandler, final Profile profile,
      PermissionDialogController permissionHandler, Bitmap splash,
      final IntValue sessionId,
      final SessionUiConnector.TouchCallbackRegistrar touchCallbackRegistrar,
      boolean isReconnect) {
    // The anonymous Runnable is run at once on the caller's thread, not posted to the handler.
    new Runnable() {
      private void launchConnection(int postDelayMs) {
        LogFacade.beginPhase("LaunchEngineConnection");
        // Both dimensions come from the calculator for this session id. They are applied to the
        // viewport and the size checker before the connection starts.
        final int w = sessionUi.getSessionSizeCalculator().getWidth(sessionId.getAsInt());
        final int h = sessionUi.getSessionSizeCalculator().getHeight(sessionId.getAsInt());
        getViewport().setSize(w, h);
        LogFacade.logVerbose("LaunchExperience", "Launching session with size: " + w + "x" + h);
        setDisplaySize(new Size(w, h));
        // Set before the connection attempt, so it stays true even when launchConnection throws.
        launched = true;
        DialogManager dialogManager = new DialogManager(activity, uiThreadHandler, sessionUi.getInputEventSource(), this::finishOnDismiss, getSession().getWindowManager());
        SessionUiConnector hdxSession = new SessionUiConnector(profile, splash, uiThreadHandler, sessionUi.getInputEventSource(), dialogManager, getViewport(), FeatureFlags.getInstance(), getSession(), activity, permissionHandler, touchCallbackRegistrar, isReconnect);
        getSession().setReceiverView(activity);
        hdxSession.prepareSession();

        try {
          hdxSession.launchConnection();
        } catch (LocalizableException code) {
          CasEventUtil.sendSessionFailure(activity, code.getErrorKey(), code);
          ReceiverViewUtils.showErrorDialog(dialogManager, code, activity);
        }
        LogFacade.endPhase("LaunchEngineConnection");
      }

      private void finishOnDismiss(DialogInterface dialogInterface) {
        activity.finishSessionActivity(true);
      }

      @Override
      public void run() {
        launchConnection(40);
      }
    }.run();
  }

  public void attachUi(SessionStatus commonViewCallbackHandler, FrameStatsView frameStatsView) {
    if (session != null) {
      session.setSessionViews(commonViewCallbackHandler, frameStatsView);
    }
  }

  public void attachView(final ReceiverViewActivity activity,
                         BooleanSource canDisplayExtendedScreen) {
    Intent intent = activity.getIntent();
    // Only a window without the host id extra, opened in desktop mode, gets the activity and
    // splash set.
    if (!intent.hasExtra("TWI_WINDOW_HOST_ID") && PlatformUtils.isSemDesktopMode(activity.getApplicationContext().getResources().getConfiguration())) {
      sessionUi.setActivity(activity);
      TwiWindowManager.setTwiSplash(sessionUi);
    }

    ReceiverViewUtils.reportKnoxProfileType(activity);

    activity
        .getSessionUiController()
        .setWindowSupplier(canDisplayExtendedScreen);
  }

  public void setForegroundActivity(Activity activity) {
    if (session == null) {
      return;
    }
    // The dialog manager keeps the activity only while the window context is not ready. Once it is
    // ready the activity is cleared to null.
    if (session.getWindowContextInstance().isReady()) {
      session.getWindowManager().getDialogManager().setActivity(null);
    } else {
      session.getWindowManager().getDialogManager().setActivity(activity);
    }
  }

  public void setOrientationListener(final Activity activity) {
    if (session != null) {
      // Despite the method's name, this registers a reconnect listener. Any reconnect status
      // finishes the activity, posted through runOnUiThread.
      session.setReconnectListenerInstance(reconnectStatus -> activity.runOnUiThread(() -> finishActivity(activity)));
    }
  }

  private static void finishActivity(Activity activity) {
    activity.finish();
  }

  private static void setOrientation(Activity activity, int i) {
    activity.setRequestedOrientation(i);
  }

  public InputEventQueue getWorkerQueue() {
    return protocolWorker.getQueue();
  }

  public SessionUiConnector2 getSessionUi() {
    return sessionUi;
  }

  public void logoff() {
    // The work item takes the current session reference, which may be null.
    LogoffWorkItem loggingoffWorkItem = new LogoffWorkItem(session);
    protocolWorker.post(loggingoffWorkItem);
    // The exit method is set before the analytics events, so the exit JSON already reports a
    // logoff.
    SessionInfo2.getInstance().setExitMethod(ExitMethod.logoff);
    TapAnalytics.sendEventWithObject(TapEventName.FEATURE_GRAPHICS_THINWIRE, SessionInfo2.getInstance().toThinwireJson());
    TapAnalytics.sendEventWithObject(TapEventName.SESSION_END, SessionInfo2.getInstance().toExitJson());
  }

  public void startWorker() {
    protocolWorker.start();
  }

  /**
   * Synchronized so two disconnects cannot both take the same session. Clearing session makes
   * getSession return null and lets exitIfDisconnected exit. A second call finds no session and
   * stops the worker. Both branches call scheduleExitProcess, whose flag makes only the first call
   * post the exit.
   */
  public synchronized void disconnect() {
    LogFacade.logInfoFeature("SessionUIController", "SessionEnd", "Initiating session disconnection process");

    if (session == null) {
      stopWorker();
    } else {
      disconnectingSession = session;
      session = null;
      LogFacade.logInfoFeature("SessionUIController", "SessionEnd", "Adding DisconnectWorkItem to the async protocol worker queue");
      DisconnectWorkItem disconnectWindowTask = new DisconnectWorkItem(disconnectingSession, true);
      protocolWorker.post(disconnectWindowTask);
    }

    scheduleExitProcess();
  }

  /**
   * Calls disconnect directly on both sessions, bypassing the worker queue. If the first call
   * throws, the second is skipped and the exception is logged.
   */
  public static void disconnectSessions() {
    if(instance==null){
      return;
    }
    try {
      if (instance.session != null) {
        instance.session.disconnect();
      }

      if (instance.disconnectingSession != null) {
        instance.disconnectingSession.disconnect();
      }
    } catch (Exception e) {
      LogFacade.logErrorFeature("SessionUIController", "SessionEnd", "Failed to disconnect session. Exception: " + LogFacade.describeThrowable(e));
    }
  }

  public void stopWorker(){
    LogFacade.logVerbose("SessionUIController", "stop asyn protocol worker");
    protocolWorker.stop();
  }

  public Size getDisplaySize() {
    return resizingContext.getListener();
  }

  public IcaSessionManager getSession() {
    return session;
  }

  public ViewportRenderer getViewport() {
    return sessionUi.getViewportHandler();
  }

  /**
   * Forwards width and height as a cursor position to the delegating viewport listener.
   */
  public void updateSize(int width, int height) {
    sessionUi.getDelegatingViewportListener().onCursorPosition(width, height);
  }

  /**
   * Exits at once, unlike the delayed exit from disconnect. This holds after disconnect and also
   * before launchEngine has run.
   */
  public void exitIfDisconnected() {
    if (session == null) {
      LogFacade.logVerbose("SessionUIController", "System Exit as session is disconnected.");
      System.exit(0);
    }
  }

  public void resumeUi() {
    sessionUi.cleanupSession();
  }

  /**
   * All three conditions must hold. For example, with the argument true, extended-screen resizing
   * on and session-sharing multi-window active, the result is false and a ResizingController2 is
   * used. Each call discards the previous controller's state.
   */
  public void initResizing(boolean resizingEnabled) {
    this.resizingEnabled = resizingEnabled && ResizingUtil.Companion.isExtendedScreenResizingEnabled() && !TwiWindowManager.isSessionSharingAppMultiWindowActive();
    resizingContext = this.resizingEnabled ?
        new ResizingExperienceContext(sessionUi)
        : new ResizingController2();
  }

  /**
   * Reads the nested intent stored under the standard EXTRA_INTENT key. Missing values default to
   * 0.
   */
  public void applyIntentTimings(Intent intent){
      if (intent.getParcelableExtra("android.intent.extra.INTENT") != null) {
          if (((Intent) intent.getParcelableExtra("android.intent.extra.INTENT")).getExtras() != null) {
              final Bundle extras = ((Intent) intent.getParcelableExtra("android.intent.extra.INTENT")).getExtras();
              session.setLastAcrTime(extras.getLong("StartSCCD", 0L));
              session.setSessionId(extras.getLong("IFDCD",0L));
          }
      }
  }

  /**
   * A delay of 0 or less runs the task synchronously on the caller's thread. For example, 0 runs
   * it now, while 40 posts it 40 ms later.
   */
  public static void postWithDelay(Handler handler, Runnable runnable,
      int delayMillis) {
    if (delayMillis > 0) {
      handler.postDelayed(runnable, delayMillis);
    } else {
      runnable.run();
    }
  }

  /**
   * With the sensor channel on, the initializer supplies the host. Otherwise a permission
   * controller is built, named by the AppName extra or the default resource, stored in the session
   * handler under id 2 and linked to the session.
   */
  public PermissionDialogController createSensVcHost(Activity activity, Handler uiThreadHandler,
      Intent intent, Profile profile) {
    SessionConnection sessionConnection = session.getWindowContextInstance().getConnection();
    PermissionDialogController permissionHandlerInstance = null;
    if (sessionConnection.isSensEnabled()) {
      SensVCInitializer sensVCInitializer = new SensVCInitializer(uiThreadHandler, sessionConnection);
      sensVCInitializer.initSensVC(activity.getApplicationContext(), getSession());
      permissionHandlerInstance = sensVCInitializer.getSensVcCallbackHost();
    } else {
      String rdsProgramName = intent.getStringExtra("AppName");
      boolean sslEnabled = SslUtils.isSslEnabled(profile);
      String applicationName = rdsProgramName != null ? rdsProgramName : activity.getText(ResourceIds.defaultAppName).toString();
      permissionHandlerInstance = new PermissionDialogController(activity.getApplicationContext(), uiThreadHandler, sslEnabled, applicationName);
      getSession().getSessionHandler().putInstance(2, permissionHandlerInstance);
      permissionHandlerInstance.setSessionManager(getSession());
    }
    return permissionHandlerInstance;
  }

  public void onClipboardChanged(Context context) {
    // Needs both a session and a top stack entry; the driver itself may also be absent.
    if (session == null || session.peekStack() == null) {
      return;
    }
    ClipboardVirtualDriver clipboardVirtualDriver = session.peekStack().getClipboardDriver();
    if (clipboardVirtualDriver != null) {
      clipboardVirtualDriver.onPrimaryClipChanged(ClipboardProvider.getInstance(context));
    }
  }
}
