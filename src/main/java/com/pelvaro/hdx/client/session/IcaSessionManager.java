/*
 * Drives one session stack from launch to teardown and decides whether a lost connection is
 * retried. Callers first supply the display, profile, input chain, handler and optional channels
 * through the setters. launch() then checks them, builds the stack through SessionLauncher,
 * attaches this manager's observers and listeners, and starts the connection. After that, the
 * anonymous state listener created in launch() reacts to stack state changes: state 3 resets the
 * retry bookkeeping, while states 0 and 5 detach everything and clear the stack, and state 5 may
 * start another reconnect attempt. Every state event is forwarded to stateTracker, and
 * disconnect() cancels the stack from the caller's side.
 */
package com.pelvaro.hdx.client.session;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.client.module.vd.euem.EuemUtils;
import com.pelvaro.client.module.vd.multitouch.IMultitouchVirtualChannelHost;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.session.DisplayStateEvent;
import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.ObservableRelay;
import com.pelvaro.hdx.client.gui.FrameStatsView;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.SessionStatus;
import com.pelvaro.hdx.client.gui.application.AutoReconnectorFactory;
import com.pelvaro.hdx.client.gui.application.ReconnectACRManager;
import com.pelvaro.hdx.client.gui.application.ReconnectionCoordinator;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector2;
import com.pelvaro.hdx.client.gui.windowmanager.CtxWindowManager;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.ExitMethod;
import com.pelvaro.hdx.client.util.LocalizableException;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import app.analytics.AnalyticsTracker;
import app.geometry.Size;
import app.session.input.InputChain;
import com.pelvaro.client.gui.logondialog.LogonDialogHost;
import app.analytics2.CasEventHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the lifecycle of a single ICA session stack: launch, state tracking, auto client reconnect and disconnect.
 */
public class IcaSessionManager {

    /**
     * Static, so one flag is shared by every manager instance. It is set when a state 5 loss
     * starts a reconnect and cleared on state 3. reportReconnectResult sends analytics only while
     * it is true.
     */
    protected static boolean autoReconnecting;
    private Handler handler;
    /**
     * Null before launch() and again after the state listener handles state 0 or 5. The
     * stack-forwarding methods go through ensureStack() and throw NotConnectedException while it
     * is null.
     */
    private SessionStack stack;
    /**
     * The limit that retryCount is compared against. It stays 0 unless setMaxRetries is called,
     * and with 0 the first state 5 loss already goes to the failure branch.
     */
    private int maxRetries;
    private Profile profile;
    private ReceiverViewActivity activity;
    private InputChain hidDispatcher;
    private ISensVirtualChannelHost sensChannel;
    private ReconnectListener reconnectListener = null;
    private long connectStartTime = 0;
    private long lastAcrTime = 0;
    /**
     * Boxed Long. getSessionId() unboxes it, so after setSessionId(null) that getter throws
     * NullPointerException.
     */
    private Long sessionId = 0L;
    /**
     * Reconnect attempts in the current run of losses. The state 5 branch raises it, it is passed
     * to reportReconnectResult, and then it is reset to 0 on state 3.
     */
    private int retryCount = 0;
    private CtxWindowManager windowManager = null;

    /**
     * Receives every stack state event, plus the ones this class creates itself: 0 in the
     * constructor and on failure, 1 at the start of launch, and 4 on disconnect. It backs
     * getSessionState().
     */
    private SessionStateNotifier stateTracker = new SessionStateNotifier();

    /**
     * Attached to each new stack as its display state listener. Callers add their own listeners
     * through dispatchInput(). On teardown it dispatches a final DisplayStateEvent with value 0
     * before it is detached.
     */
    private DisplayStateNotifier eventDispatcher = new DisplayStateNotifier();
    /**
     * Added to each new stack as an observer. The constructor registers a callback on it that sets
     * stateChanged.
     */
    private ObservableRelay observers = new ObservableRelay();
    private SessionContext display;
    /**
     * Set once a registered observer has been notified; cleared when the stack is torn down.
     */
    private volatile boolean stateChanged = false;
    /**
     * Passed unchanged to stack.startSession() in launch().
     */
    private boolean startConnection = true;
    /**
     * Read only at launch, where it goes to stack.setSmartCardUse(). A later setCursorVisible()
     * call does not reach a stack that is already live.
     */
    private boolean cursorVisible = false;
    private SessionUiConnector2 uiConnection;
    private LogonDialogHost sessionSettings;
    private ReconnectACRManager reconnectManager;
    private AutoReconnector autoReconnector;
    private SessionStateListener stateListener;
    private ObservableRelay extraObserver;
    private IMultitouchVirtualChannelHost multitouchHost;
    /**
     * When true, launch() calls markReady() on the new stack before the session is started.
     */
    private boolean startPaused;
    private SessionStatus sessionView;
    private FrameStatsView sessionDisplay;
    private SessionSettings windowContext;
    private SessionInstanceRegistry sessionHandler;

    /**
     * Creates a session manager with its window context, instance registry and window manager.
     */
    public IcaSessionManager() {
        // Uses the construction time, in milliseconds since the epoch, as the initial connect
        // start time.
        setConnectStartTime(new Date().getTime());
        windowContext = new SessionSettings();
        sessionHandler = new SessionInstanceRegistry();
        // The registry receives this manager before the rest of the constructor runs, so
        // windowManager is still null at this point.
        sessionHandler.initWindow(this);
        // Puts the tracker in state 0 (idle) so getSessionState() has a defined value before any
        // launch.
        stateTracker.onSessionStateChanged(new SessionStateEvent(this, 0));
        // The callback ignores its arguments. Any notification passing through observers, which
        // each stack receives in launch(), sets stateChanged to true.
        registerObserver((observable, o) -> {
            stateChanged = true;
        });
        windowManager = new CtxWindowManager(windowContext);
    }

    private boolean isStackStateTwo() {
        return getStackState() == 2;
    }

    /**
     * Registers the given observer with {@link #observers}.
     *
     * @param observer The observer to receive data.
     */
    private void registerObserver(Observer observer) {
        observers.addObserver(observer);
    }

    /**
     * Shared guard for the methods that forward to the stack. It only checks for null and does not
     * look at the stack's state.
     */
    private void ensureStack() throws NotConnectedException {
        if (stack == null) {
            throw new NotConnectedException("Stack does not exist");
        }
    }

    /**
     * @return The state of the stack, or 0 when there is no stack.
     */
    private int getStackState() {
        // Reads the field once into a local so the null check and the getState() call use the same
        // reference, even if the state listener clears the field in between.
        SessionStack stack = this.stack;
        return stack == null ? 0 : stack.getState();
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * @return The session profile.
     */
    public Profile getProfile() {
        return this.profile;
    }

    /**
     * @return The auto client reconnect manager.
     */
    public ReconnectACRManager getReconnectManagerInstance() {
        return reconnectManager;
    }

    public AutoReconnector getAutoReconnectorInstance() {
        return autoReconnector;
    }

    /**
     * @return The window context.
     */
    public SessionSettings getWindowContextInstance() {
        return windowContext;
    }

    /**
     * @return The session sharing key from the profile.
     */
    public String getSessionSharingKey() {
        // profile is dereferenced directly, so calling this before setProfile() throws
        // NullPointerException.
        return profile.getProperty("SessionSharingKey");
    }

    /**
     * @return The session state from {@link #stateTracker}.
     */
    public int getSessionState() {
        return stateTracker.getState();
    }

    /**
     * @return The stack
     */
    public SessionStack getStackInstance() {
        return stack;
    }

    /**
     * @return The last ACR time.
     */
    public long getLastAcrTime() {
        return lastAcrTime;
    }

    /**
     * @return The time of the start of the connection.
     */
    public long getConnectStartTime() {
        return connectStartTime;
    }

    /**
     * @return The session view.
     */
    public SessionStatus getSessionView() {
        return sessionView;
    }

    /**
     * @return The window manager.
     */
    public CtxWindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Picks the next step after a lost connection when the ACR feature is on, and returns the
     * updated count. Below the limit: if handleError accepts the error, the progress callback gets
     * true and the count stays the same; otherwise reconnecting stops and the count rises by one.
     * At or above the limit: the result callback gets (retryCount, false) and reconnecting stops.
     * A null manager changes nothing. Example: retryCount 2, maxRetries 3, handleError false
     * returns 3.
     */
    protected int handleReconnectFailure(Throwable error, AutoReconnector reconnector, ReconnectACRManager reconnectManager, Consumer<Boolean> onAcrToProgressUpdate, BiConsumer<Integer, Boolean> onAcrResultUpdate, int retryCount, int maxRetries) {
        if (reconnectManager != null) {
            if (retryCount < maxRetries) {
                if (reconnectManager.handleError(reconnector, error)) {
                    onAcrToProgressUpdate.accept(true);
                } else {
                    reconnectManager.stopReconnect(false);
                    retryCount++;
                }
            } else {
                onAcrResultUpdate.accept(retryCount, false);
                reconnectManager.stopReconnect(false);
            }
        }
        return retryCount;
    }

    /**
     * @return True if there is a stack.
     */
    public boolean hasStack() {
        return stack != null;
    }

    /**
     * @return True if the session is active.
     */
    public boolean isSessionActive() {
        SessionStack activeStack = stack;
        // In stack state 2 the answer is the stack's isSessionReady(). In any other state,
        // including no stack, it falls back to stateChanged, that is, whether the observer relay
        // has fired since the last teardown.
        return isStackStateTwo() ? activeStack != null && activeStack.isSessionReady() : stateChanged;
    }

    public boolean isStackPaused() {
        SessionStack stack = this.stack;
        // Answers with the stack's isResolutionChangeReady() flag, or false when there is no
        // stack.
        return stack != null && stack.isResolutionChangeReady();
    }

    /**
     * @throws NotConnectedException Exception thrown if there is no stack.
     */
    public boolean isStackReady() throws NotConnectedException {
        ensureStack();
        // Returns the stack's SSL-secured flag once ensureStack() has confirmed that a stack
        // exists.
        return stack.isSslSecured();
    }

    /**
     * @return The profile's TWIDisableSessionSharing value, or true when it is not set.
     */
    public boolean isSessionSharingDisabled() {
        // The nullable lookup separates a missing key from an explicit false. A missing key counts
        // as disabled.
        Boolean disabled = Profile.ProfileValues.getBooleanOrNull(profile, "TWIDisableSessionSharing");
        if (disabled != null) return disabled;
        return true;
    }

    public void onObservableUpdateRequest(String appId, String path, AppLaunchInfo launchInfo, boolean asFolder) throws NotConnectedException {
        ensureStack();
        // Forwards the launch request, with its folder flag, to the live stack.
        stack.launchApp(appId, path, launchInfo, asFolder);
    }

    public void flushStack() throws NotConnectedException {
        ensureStack();
        // Only asks the stack to log out. The stack field is left as is and is cleared later by
        // the state listener when state 0 or 5 arrives.
        stack.requestLogout();
    }

    /**
     * Creates the stack for the given profile. The window context of this manager is always used.
     *
     * @param profileData
     * @param displayState
     * @param autoReconnector
     * @param windowContext
     * @return The created {@link SessionStack}.
     * @throws FatalModuleException
     * @throws ConnectCancelledException
     * @throws StackException
     */
    public SessionStack createStack(Profile profileData,
                                    SessionContext displayState,
                                    AutoReconnector autoReconnector,
                                    SessionSettings windowContext) throws FatalModuleException,
            ConnectCancelledException, StackException {
        // launch() calls this after publishing state 1. Any exception thrown here reaches
        // launch()'s catch blocks, which return the tracker to idle.
        return SessionLauncher.launch(profileData, displayState, autoReconnector, this.windowContext);
    }

    /**
     * Forces the session state back to idle.
     */
    public void resetSessionState() {
        // Goes straight to the tracker, without touching the stack or its listeners.
        stateTracker.onSessionStateChanged(new SessionStateEvent(this, 0));
    }

    public void setReceiverView(ReceiverViewActivity receiverView) {
        activity = receiverView;
    }

    public void setAutoReconnector(AutoReconnector autoReconnector) {
        this.autoReconnector = autoReconnector;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setDisplay(SessionContext displayState) {
        this.display = displayState;
    }

    public void setHidDispatcher(InputChain hidDispatcher) {
        // Because null is rejected here, launch()'s "input" check can only fail if this setter was
        // never called.
        if (hidDispatcher == null) {
            throw new IllegalArgumentException("HID Dispatcher cannot be null");
        }
        this.hidDispatcher = hidDispatcher;
        // If a stack is already live, the new dispatcher is pushed to it at once; otherwise
        // launch() applies it when the stack is built.
        SessionStack stack = this.stack;
        if (stack != null) {
            stack.setHidDispatcher(hidDispatcher);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionSettings(LogonDialogHost dialogHost) {
        this.sessionSettings = dialogHost;
    }

    public void setMultitouchHost(IMultitouchVirtualChannelHost touch) {
        this.multitouchHost = touch;
    }

    public void setProfile(Profile profile) {
        EuemUtils euemUtils = EuemUtils.INSTANCE;
        // Records the current wall-clock time under the IFET metric key every time a profile is
        // set, before the field is replaced.
        euemUtils.getEuemMetrics().put(euemUtils.getMetric_key_IFET(), String.valueOf(System.currentTimeMillis()));
        this.profile = profile;
    }

    public void setExtraObserver(ObservableRelay extraObserver) {
        this.extraObserver = extraObserver;
    }

    /**
     * Passes the display size to the stack.
     *
     * @param displaySize
     * @param l
     * @param checkValidity
     * @throws NotConnectedException
     */
    public void sendInputEvent(Size displaySize, boolean l, boolean checkValidity) throws NotConnectedException {
        ensureStack();
        // Forwards the size and both flags to stack.setResolution(). It throws
        // NotConnectedException when there is no stack.
        stack.setResolution(displaySize, l, checkValidity);
    }

    public void setSensChannel(ISensVirtualChannelHost sensHost) {
        this.sensChannel = sensHost;
    }

    public void setUiConnection(SessionUiConnector2 uiConnector2) {
        this.uiConnection = uiConnector2;
    }

    public void setLastAcrTime(long lastAcrTime) {
        this.lastAcrTime = lastAcrTime;
    }

    public void setConnectStartTime(long connectStartTime) {
        this.connectStartTime = connectStartTime;
    }

    public void setReconnectListenerInstance(ReconnectListener reconnectListener) {
        this.reconnectListener = reconnectListener;
    }

    public void setSessionViews(SessionStatus sessionStatus, FrameStatsView graph) {
        this.sessionView = sessionStatus;
        this.sessionDisplay = graph;
    }

    public SessionStack peekStack() {
        return stack;
    }

    /**
     * @param cursorVisible
     */
    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }

    /**
     * Adds a listener to {@link #eventDispatcher}.
     *
     * @param listener
     */
    public synchronized void dispatchInput(DisplayStateListener listener) {
        // The listener is held by eventDispatcher rather than by a stack, so it stays registered
        // across relaunches, because each new stack gets the same dispatcher.
        eventDispatcher.addListener(listener);
    }

    protected boolean reportReconnectResult(int retryCount, boolean result) {
        // Sends analytics only while an auto reconnect is under way and at least one attempt was
        // counted. It returns false only when building the JSON fails, and true otherwise,
        // including when nothing is sent. Example: autoReconnecting true, retryCount 2, result
        // true sends triedCount 2 and successStatus true.
        if (autoReconnecting && retryCount > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("triedCount", retryCount);
                jsonObject.put("successStatus", result);
                TapAnalytics.sendEventWithObject(TapEventName.FEATURE_HOSTCORE_AUTO_CLIENT_RECONNECT, jsonObject);
            } catch (JSONException unused) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return The server address from the current {@link #profile}.
     */
    @Override
    public String toString() {
        // Falls back to Object's identity string when the profile has no Address value.
        return Profile.ProfileValues.getStringOrDefault(profile, "Address", super.toString());
    }

    /**
     * Launches the session: creates the stack, wires its channels and listeners and starts the connection.
     *
     * @throws FatalModuleException
     * @throws StackException
     */
    public void launch() throws FatalModuleException, StackException {
        SessionManager sessionManager = SessionManager.getInstance();
        Context appContext = sessionManager.getContext();
        // The checks run in this order, and the first failure throws IllegalStateException naming
        // what is missing. A second launch() while a stack is live therefore fails with "stack".
        if (stack != null) {
            throw new IllegalStateException("stack");
        } else if (display == null) {
            throw new IllegalStateException("display");
        } else if (profile == null) {
            throw new IllegalStateException("profile");
        } else if (hidDispatcher == null) {
            throw new IllegalStateException("input");
        } else if (handler == null) {
            throw new IllegalStateException("handler");
        } else if (appContext == null) {
            throw new IllegalStateException("context");
        } else {
            Profile.ProfileValues.getBooleanOrDefault(profile, Profile.ProfileValues.key("user", "WFClient", "TransportReconnectEnabled"), true);
            // The manager and reconnector are created only when none was set, and they are kept
            // for later launches. disconnect() sets the manager to null, so the next launch builds
            // a new one.
            if (reconnectManager == null) {
                reconnectManager = new ReconnectACRManager(activity, null);
            }
            if (autoReconnector == null) {
                autoReconnector = AutoReconnectorFactory.INSTANCE.createReconnector(this, profile, handler, appContext);
            }
            // State 1 is published before the stack exists, so listeners see a launch in progress
            // even if createStack() fails. Both catch blocks then move the tracker back to 0.
            stateTracker.onSessionStateChanged(new SessionStateEvent(this, 1));
            try {
                LogFacade.beginStep("LaunchEngineConnection", "MakeICAStack");
                stack = createStack(profile, display, autoReconnector, windowContext);
                LogFacade.endStep("LaunchEngineConnection", "MakeICAStack");

                SessionInfo2.getInstance().getTimings().setStackCreatedTime(System.currentTimeMillis());

                // Gives the stack a reference to this manager, set before any listener is
                // attached.
                stack.setStackCallback(this);

                // The dispatcher and observers are attached before the session starts, so events
                // from the start of the connection reach them. The teardown branch later detaches
                // these same objects.
                stack.addDisplayStateListener(eventDispatcher);
                stack.addObserver(observers);
                if (extraObserver != null) {
                    stack.addObserver(extraObserver);
                }
                // Uses the dispatcher checked in the guard above, so the stack never receives a
                // null one.
                stack.setHidDispatcher(hidDispatcher);
                stack.setContextAndActivity(appContext, activity);
                stack.initializeMrChannel(appContext);
                stack.initializeSensChannel(appContext, sensChannel);
                stack.initializeMultitouchChannel(multitouchHost);
                stack.setSmartCardUse(cursorVisible);
                stack.setLogonDialogCallback(sessionSettings);

                if (startPaused) {
                    stack.markReady();
                }

                stack.setStats2(sessionView, sessionDisplay);
                stateListener = new SessionStateListener() {
                    @Override
                    public void onSessionStateChanged(SessionStateEvent event) {
                        // The cause is used only on the state 5 path, where it is handed to
                        // handleReconnectFailure().
                        int state = event.getNewState();
                        Throwable cause = event.getCause();
                        // State 3 ends a reconnect run: it clears the connecting flag, reports
                        // success and resets the retry counters.
                        if (state == 3) {
                            TwiWindowManager.setIsACRConnecting(false);
                            // This has to happen before the retry count is reset.
                            reportReconnectResult(retryCount, true);
                            retryCount = 0;
                            autoReconnecting = false;
                            // Resume duration is tracked only while the manager is running a
                            // reconnect. It is now minus the manager's start time, in
                            // milliseconds.
                            if (reconnectManager != null && reconnectManager.isActive()) {
                                Map<String, Object> acrDurationAttribute = new HashMap<>();
                                acrDurationAttribute.put("time_to_success", String.valueOf(System.currentTimeMillis() - reconnectManager.getStartTime()));
                                AnalyticsTracker.getInstance().trackEvent("acr_session_resumed_duration", acrDurationAttribute);
                                reconnectManager.stopReconnect(true);
                            }
                            ReconnectionCoordinator.INSTANCE.onAcrResult(true);
                        } else if (state == 0 || state == 5) {
                            // State 0 with stateChanged still false means no observer notification
                            // arrived since this stack was attached, and that case is logged as a
                            // logon failure.
                            if (state == 0 && !stateChanged) {
                                CasEventHandler.getInstance().sendSessionManagerLaunch("Error", "SessionManager.Launch.LogonFailed", "Session disconnected without completing login.");
                                LogFacade.logErrorFeature("Engine", "SessionManager.Launch.LogonFailed", "Session disconnected without completing login.");
                            }
                            // dispatch this to everyone we can before deregistering the object here
                            DisplayStateEvent eventUpdate = new DisplayStateEvent(this, 0);
                            // The event's source is the anonymous listener, because inside this
                            // class "this" refers to the listener, not the manager.
                            eventDispatcher.dispatch(eventUpdate);
                            stack.releaseHidDispatcher();
                            stack.removeObserver(observers);
                            if (extraObserver != null) {
                                stack.removeObserver(extraObserver);
                            }
                            stack.removeDisplayStateListener(eventDispatcher);
                            stack.removeSessionStateListener(stateTracker);
                            // Clearing the field lets launch() be called again. Resetting
                            // stateChanged makes the next stack start with no notification seen.
                            IcaSessionManager.this.stack = null;
                            stateChanged = false;
                            // The reconnect listener hears a retry count of 0 only when the
                            // session ends with state 0, never on state 5.
                            if (state == 0 && reconnectListener != null) {
                                reconnectListener.onRetry(0);
                            }
                            if (state == 5) {
                                // Reads TransportReconnectEnabled from windowContext's profile
                                // rather than from this.profile. A missing key counts as enabled.
                                if (Profile.ProfileValues.getBooleanOrDefault(windowContext.getProfile(), Profile.ProfileValues.key("user", "WFClient", "TransportReconnectEnabled"), true)) {
                                    autoReconnecting = true;
                                    // Logs the attempt about to be made, retryCount + 1. For
                                    // example, the first loss with maxRetries 3 logs "ACR
                                    // Attempts: 1 / 3".
                                    LogFacade.logInfoFeature("Engine", "AutoClientReconnect", String.format("ACR Attempts: %s / %s", retryCount + 1, maxRetries));
                                    if (ReconnectionCoordinator.isACRFeatureEnabled()) {
                                        // The helper returns the new count, so the field is
                                        // replaced by its result.
                                        retryCount = handleReconnectFailure(cause, autoReconnector, reconnectManager, TwiWindowManager::setIsACRConnecting, IcaSessionManager.this::reportReconnectResult, retryCount, maxRetries);
                                    } else {
                                        // The count is raised before the old value is compared.
                                        // With maxRetries 3, reconnects are requested for old
                                        // counts 0, 1 and 2, and the fourth loss reports failure
                                        // with retryCount 4.
                                        int retryCountLocal = retryCount;
                                        retryCount = retryCountLocal + 1;
                                        if (retryCountLocal < maxRetries) {
                                            TwiWindowManager.setIsACRConnecting(true);
                                            autoReconnector.requestReconnect();
                                        } else {
                                            reportReconnectResult(retryCount, false);
                                        }
                                    }
                                } else {
                                    LogFacade.logInfoFeature("Engine", "AutoClientReconnect", "ACR is disabled by ReceiverViewActivity (OpenGL mode)");
                                }
                            }
                        }
                        // Pass the state directly to the state tracker
                        stateTracker.onSessionStateChanged(event);
                    }
                };
                // Added after all the other setup and just before startSession(), so the listener
                // sees every state change of this connection.
                stack.addSessionStateListener(stateListener);
                LogFacade.beginStep("LaunchEngineConnection", "stack.startConnection");
                // The begin and end steps around this call time only the start itself, not the
                // whole session.
                stack.startSession(startConnection);
                LogFacade.endStep("LaunchEngineConnection", "stack.startConnection");
            } catch (final ConnectCancelledException e) {
                // Back to the idle state if the connect was cancelled
                stateTracker.onSessionStateChanged(new SessionStateEvent(this, 0));
            } catch (final LocalizableException e) {
                // Back to the idle state if the connect failed
                stateTracker.onSessionStateChanged(new SessionStateEvent(this, 0));
                // Only LocalizableException is rethrown. A cancelled connect ends launch()
                // normally once the tracker is back at idle.
                throw e;
            }
        }
    }

    /**
     * Disconnects the session and stops the reconnect manager.
     */
    public void disconnect() {
        // The log runs before the null check, so a call made without a stack is still recorded.
        LogFacade.logInfoFeature("Engine", "Network", String.format(Locale.US, "Engine disconnect initiated. Current retry count: %d, Current session state: %s", retryCount, stateTracker.getState()));
        SessionStack stackLocal = stack;
        // Without a stack nothing else happens: no analytics are sent, no state 4 is published,
        // and the reconnect manager is kept.
        if (stackLocal == null) {
            return;
        }
        SessionInfo2.getInstance().setExitMethod(ExitMethod.disconnect);
        TapAnalytics.sendEventWithObject(TapEventName.FEATURE_GRAPHICS_THINWIRE, SessionInfo2.getInstance().toThinwireJson());
        TapAnalytics.sendEventWithObject(TapEventName.SESSION_END, SessionInfo2.getInstance().toExitJson());
        LogFacade.logVerbose("Engine", "change forwarder state");
        // State 4 goes straight to the tracker, before the stack is cancelled.
        stateTracker.onSessionStateChanged(new SessionStateEvent(this, 4));
        LogFacade.logVerbose("Engine", "close stack connection");
        stackLocal.cancelSession();
        // Because the state listener is removed right after cancelSession(), state events the
        // stack raises later skip the teardown and reconnect branch. The stack field therefore
        // keeps its value here.
        stackLocal.removeSessionStateListener(stateListener);
        // Stopping with false and dropping the manager means the next launch() creates a new
        // ReconnectACRManager.
        if (reconnectManager != null) {
            reconnectManager.stopReconnect(false);
            reconnectManager = null;
        }
    }

    /**
     * @return The display.
     */
    public SessionContext getDisplayInstance() {
        return display;
    }

    /**
     * @return The session instance registry.
     */
    public SessionInstanceRegistry getSessionHandler() {
        return sessionHandler;
    }
}
