/*
 * Ties a remote session's view to the platform UI: it owns the viewport renderer, one input-event
 * queue, cursor-position listeners and a soft-keyboard proxy, and turns screen, inset, density and
 * resolution changes into session size requests. Every size request goes through the debounced
 * size manager built in initializeSession and ends in resolveSessionSize, which sends the size to
 * a paused stack or sets it on the controller's viewport. The session engine must be set first
 * (setSessionEngine or createSessionView), since initializeSession, initialize and most size
 * methods read it. initializeSession builds the display tracker, size manager and size calculator
 * that later requests use, and initialize wires the renderer listener and HID dispatcher.
 * Extended-screen attach and detach, scroll-mode cycling and USB-monitor focus forwarding share
 * the same fields.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import app.analytics.AnalyticsTracker;
import display.DisplayInfo;
import canvas.ExtendedScreen;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector;
import session.GuiSessionGate;
import app.geometry.Point2;
import app.geometry.Rect2;
import app.geometry.Size;
import app.session.input.InputChain;
import app.session.input.InputEventListener;
import app.session.input.SessionInputDispatcher;
import input.InputEventQueue;
import input.InputEventQueueImpl;
import app.brirotia.BriroTiaState;
import app.receiver.KeyboardLayoutObserver;
import app.receiver.OneShotFlag;
import app.receiver.ReceiverViewUtils;
import app.receiver.SessionView;
import app.resources.ViewIds;
import scaling.ScaleUtils;
import servicehelper.SessionManagerUtil;
import app.store.SessionConnection;
import viewport2.ViewportController;
import viewport.ViewportControllerFactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.multitouch.MtVcTouchData;
import com.pelvaro.client.module.vd.thinwire.two.DpiHelper;
import com.pelvaro.client.module.vd.twi.twiWindowManager.ITwiSplash;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.CallScope;
import com.pelvaro.hdx.client.gui.ScrollMode;
import com.pelvaro.hdx.client.gui.SecondDisplayManager;
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenHidFactory;
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenVirtualReceiverView;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingEventSink;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingObserver;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingType;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.NotConnectedException;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.session.SessionSizeListener;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.DisplayScreenHelper;
import com.pelvaro.util.DisplayScreenProvider;
import com.pelvaro.util.LogFacade;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends SessionContext and also serves as display-change listener, seamless-window splash,
 * resize-message sink and window-insets listener for the session view.
 */
public class SessionUiConnector2 extends SessionContext
        implements DisplayScreenProvider.Listener, ITwiSplash, ResizingEventSink,
        View.OnApplyWindowInsetsListener {
    /**
     * showAction and hideAction call show and hide on the same queue that inputEventSource
     * exposes, so callers that hold only the Runnables still drive that queue.
     */
    private final Runnable showAction;
    private final Runnable hideAction;
    private final InputEventQueue inputEventSource;
    /**
     * Holds the last cursor position the renderer reported; it starts at 0,0 and its synchronized
     * methods let other threads read a consistent x and y pair.
     */
    private final CursorPositionListener viewportCache;
    /**
     * Replaced by setViewportHandler, which also updates the superclass copy; getViewportHandler
     * returns this field, not the superclass value.
     */
    protected ViewportRenderer viewportController2;
    private final CursorPositionListener delegatingViewportListener;
    /**
     * Stays null until setViewportListener runs; delegatingViewportListener checks it on every
     * call.
     */
    private CursorPositionListener viewportListener = null;
    /**
     * Assigned in initializeSession; every size method below goes through it, so none of them may
     * run before that.
     */
    private SessionSizeChangeListener sessionSizeManager;
    /**
     * Shared by onPointerEvent and isZeroPoint and only ever increases, so each test on a specific
     * count can succeed at most once.
     */
    private int resizeEventCount;
    /**
     * Bound to the main looper and returned by getUiHandler; the posts in this class use the
     * inherited uiHandler instead.
     */
    private Handler uiHandler2 = new Handler(Looper.getMainLooper());
    /**
     * Null until the first setFocusState call, which lets refreshUsbMonitorClient tell "no focus
     * event yet" apart from "not focused".
     */
    private AtomicBoolean focusState = null;
    /**
     * Passed to the zoom-reset wrapper in createBaseController.
     */
    private OneShotFlag oneShotFlag = new OneShotFlag();
    private SessionSizeCalculator sessionSizeCalculator = null;
    /**
     * Recomputed on every resume from the configuration and the display manager.
     */
    boolean inDesktopMode = false;
    /**
     * Set from outside; matchDisplayViewWithSession reads it, requests a forced resize and clears
     * it.
     */
    private boolean orientationUnavailable = false;
    /**
     * Kept so onDisplaySettingsUpdated can rebuild the size calculator with the same value that
     * initializeSession used.
     */
    private IntValue sessionCallback;
    private IcaSessionManager sessionEngine = null;
    private SessionInputDispatcher hidDispatcher;
    private DisplayScreenProvider displayTracker = null;
    private final Rect2 canvasSize = new Rect2();
    /**
     * One-shot: applySessionSize resets the zoom after the next size change and then clears it.
     */
    private boolean resetZoomPending = false;
    /**
     * Starts as the null-object callback; handleTouchEvent forwards touches only once the
     * registrar has installed a real one.
     */
    private IMtVcTouchEventsCallback touchEventsCallback;
    private SessionUiConnector.TouchCallbackRegistrar touchCallbackRegistrar;
    private KeyboardLayoutObserver inputMethodObserver;
    private ScrollMode scrollMode;
    private ExtendedScreen extendedScreen = null;
    private CtxUsbMonitorClient usbMonitorClient;
    private ISoftKeyboard softKeyboard2 = null;
    private final ISoftKeyboard keyboardProxy;
    private int sessionId;
    /**
     * Set while the extended screen is mirrored and read once by consumeResizeCheck, which clears
     * it.
     */
    private BooleanSource resizeCheck = null;
    private AppCompatActivity activity2 = null;
    /**
     * Mirrors whether activity2 is non-null; isSessionSharingActive returns it, and while it is
     * true resolveSessionSize does not snap sizes to the content view.
     */
    protected boolean hasActivity = false;
    /**
     * Set by onDisplaySettingsUpdated so the next resolveSessionSize keeps the calculator's size
     * instead of snapping it to the content view; resolveSessionSize clears it.
     */
    boolean sizeChangePending = false;
    SessionView displayLifecycle;
    /**
     * The profile's session-resolution value read in initializeSession and passed to the first
     * size calculator.
     */
    private int profileColorDepth;
    private boolean fullscreen = false;
    /**
     * Holds the Back handler only while fullscreen is on; setFullscreen drops it when fullscreen
     * is turned off.
     */
    private BooleanSource fullscreenBackHandler = null;
    /**
     * Bar heights come from onApplyWindowInsets; their sum is the occlusion threshold used by
     * isKeyboardShown, getKeyboardThreshold and resolveSessionSize.
     */
    private int navigationBarHeight;
    private int statusBarHeight;

    public SessionUiConnector2() {
        // One queue backs showAction, hideAction, inputEventSource and, once initialize has run,
        // the HID dispatcher.
        final InputEventQueueImpl queue = new InputEventQueueImpl();
        this.showAction = () -> runShowAction(queue);
        this.hideAction = () -> runHideAction(queue);
        this.inputEventSource = queue;
        this.viewportCache = new CursorPositionListener() {
            private int x;
            private int y;

            public synchronized void onCursorChanged(final Point2 point2) {
                point2.set(this.x, this.y);
            }

            public synchronized void onCursorPosition(final int x, final int y) {
                this.x = x;
                this.y = y;
            }
        };
        // The renderer reports cursor positions into the cache, so getViewportCache always
        // reflects the renderer's latest report.
        viewportController2 = new ViewportRenderer(this.viewportCache);
        // Forwards to whatever listener setViewportListener installed. With no listener set,
        // updates are dropped and onCursorChanged leaves the caller's point unchanged.
        this.delegatingViewportListener = new CursorPositionListener() {
            public void onCursorPosition(final int n, final int n2) {
                if (SessionUiConnector2.this.viewportListener != null) {
                    SessionUiConnector2.this.viewportListener.onCursorPosition(n, n2);
                }
            }

            public void onCursorChanged(final Point2 point2) {
                if (SessionUiConnector2.this.viewportListener != null) {
                    SessionUiConnector2.this.viewportListener.onCursorChanged(point2);
                }
            }
        };
        this.resizeEventCount = 0;
        this.touchEventsCallback = IMtVcTouchEventsCallback.NullTouchEventsCallback;
        // The registrar only stores the callback; handleTouchEvent is what then starts forwarding
        // touch data to it.
        this.touchCallbackRegistrar = callback -> {
            this.setTouchEventsCallback(callback);
        };
        this.scrollMode = null;
        // Stands in for the real keyboard so the device controller can be built before
        // setSoftKeyboard runs. With no keyboard set, show2 and hide2 do nothing and getState
        // reports GOING_DOWN, so callers see a keyboard that is going away.
        this.keyboardProxy = new ISoftKeyboard() {
            public void show2(final StateListener stateListener) {
                if (SessionUiConnector2.this.softKeyboard2 != null) {
                    SessionUiConnector2.this.softKeyboard2.show2(stateListener);
                }

            }

            public void hide2(final StateListener stateListener) {
                if (SessionUiConnector2.this.softKeyboard2 != null) {
                    SessionUiConnector2.this.softKeyboard2.hide2(stateListener);
                }

            }

            public State getState() {
                State state;
                if (SessionUiConnector2.this.softKeyboard2 != null) {
                    state = SessionUiConnector2.this.softKeyboard2.getState();
                } else {
                    state = State.GOING_DOWN;
                }

                return state;
            }
        };
    }

    /**
     * True only when the device-specific screen check passes, viewport info exists, the view and
     * session widths are equal, and the heights differ by more than one pixel. For example, view
     * 1920x1080 with session 1920x1079 gives false, while session 1920x1040 gives true.
     */
    private boolean isOneUi7DeXMismatch() {
        boolean result = false;
        if (!DeviceEdgeCase.isOnOneUi7DeXScreen(this.activity)) {
            return false;
        }

        ViewportInfo viewportInfo = viewportController2.getViewportInfo2();
        if (viewportInfo == null) {
            return false;
        }
        ViewportInfo.ImmutableDimension viewSize = viewportInfo.getDisplayViewSize();
        ViewportInfo.ImmutableRect sessionSize = viewportInfo.getSessionSize();

        // A height difference of a single pixel is tolerated.
        if (viewSize.x == sessionSize.width() &&
                Math.abs(viewSize.y - sessionSize.height()) > 1) {
            result = true;
        }
        return result;
    }

    /**
     * Calls peekStack twice and returns null when there is no stack. It dereferences
     * sessionEngine, so callers must make sure the engine is set, as enableLocalIme does.
     */
    private ImeVirtualDriver getImeDriver() {
        if (this.sessionEngine.peekStack() == null) {
            return null;
        } else {
            return this.sessionEngine.peekStack().getImeDriver();
        }
    }

    /**
     * Runs as the seamless-window size runnable that close installs. When the view width matches
     * the physical width but the height does not, it keeps the view's height: physical 2560x1600
     * with view 2560x1540 requests 2560x1540. The request is forced and passes no previous size.
     */
    private void applyPhysicalDisplaySize(Point physicalDisplaySize) {
        LogFacade.logStep("SessionUIConnector", "SSMW_",
                "Init session canvas size as the physical display size " + physicalDisplaySize);
        ViewportInfo.ImmutableDimension displaySize =
                viewportController2.getViewportInfo2().getDisplayViewSize();
        if (displaySize.x == physicalDisplaySize.x && displaySize.y != physicalDisplaySize.y) {
            physicalDisplaySize.y = displaySize.y;
            LogFacade.logVerbose("SessionUIConnector",
                    "Display view size is not matching the physical " +
                            "display size, adjusting height to " + physicalDisplaySize.y);
        }
        this.sessionSizeManager.requestSizeChange(physicalDisplaySize.x, physicalDisplaySize.y,
                true, 0, 0, false);
    }

    /**
     * Runs on the handler thread through postSessionSizeChange. It records the profile's
     * resolution type as the DPI scaling mode and then resizes through keyboardController. The
     * final argument is true when the session is connected or the type is 0.
     */
    private void applySessionSize(final int width2, final int height2) {
        int sessionResolutionType = Profile.ProfileValues.getInt(this.sessionEngine.getWindowContextInstance().getProfile(), ICAProfile.sessionResolutionKey, 10, 1);
        SessionInfo2.getInstance().setDpiScalingMode(sessionResolutionType);
        boolean isConnected = this.sessionEngine.getWindowContextInstance().isConnected();
        this.keyboardController.resizeSession(0, 0, width2, height2, isConnected || sessionResolutionType == 0);
        // The reset happens only once per setResetZoomPending(true), because the flag is cleared
        // right after the zoom call.
        if (this.resetZoomPending) {
            LogFacade.logVerbose("SessionUIConnector", "Resetting viewport zoom to default after session size change.");
            this.getViewportController().zoomTo(0, -1, -1);
            this.resetZoomPending = false;
        }

    }

    /**
     * The renderer listener may call from any thread, so the resize is posted to uiHandler and
     * runs there.
     */
    private void postSessionSizeChange(final int width2, final int height2) {

        this.uiHandler.post(() -> SessionUiConnector2.this.applySessionSize(width2, height2));
    }


    /**
     * Called by the USB-enabled subscription: it looks up the client again by session id and
     * replays the latest focus state to it, unless no focus event has arrived yet.
     */
    private void refreshUsbMonitorClient() {
        this.usbMonitorClient = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(String.valueOf(this.sessionId));

        if (this.usbMonitorClient != null && this.focusState != null) {
            this.usbMonitorClient.forwardFocusChangeEvent(this.focusState.get());
        }

    }

    private static void runShowAction(final InputEventQueueImpl queue) {
        queue.show();
    }

    private static void runHideAction(final InputEventQueueImpl queue) {
        queue.hide();
    }

    private void setTouchEventsCallback(final IMtVcTouchEventsCallback touchEventsCallback) {
        this.touchEventsCallback = touchEventsCallback;
    }


    /**
     * Sets or clears one fixed flag bit on the renderer; SecondDisplayManager receives
     * postWindowFlagChange, which posts this to uiHandler.
     */
    private void setWindowFlagEnabled(final boolean enabled) {
        this.viewportController2.updateFlags(536870912, enabled);
    }
    private void postWindowFlagChange(final boolean enabled) {
        this.uiHandler.post(() -> setWindowFlagEnabled(enabled));
    }

    /**
     * Registered for session event type 0; the event code is ignored and the data becomes the
     * current ScrollMode.
     */
    private void onScrollModeUpdate(final int eventCode, final Object eventData) {
        this.scrollMode = (ScrollMode) eventData;
    }


    /**
     * Second half of the delayed path: its first two arguments receive the width and height from
     * requestSessionSizeDelayed, and it repeats that request with the last flag false and the
     * current viewport size as the previous size.
     */
    private void applyCurrentSessionSize(final int orientation, final int requestedWidth, final boolean forceChange) {
        this.sessionSizeManager.requestSizeChange(orientation, requestedWidth, forceChange, this.viewportController2.getViewportSize().getWidth(), this.viewportController2.getViewportSize().getHeight(), false);
    }


    /**
     * Requests the size with the last flag true, which reaches resolveSessionSize as isNewProfile.
     * One second later it repeats the request without that flag through applyCurrentSessionSize.
     */
    private void requestSessionSizeDelayed(final int width, final int height, final boolean forceChange) {
        this.sessionSizeManager.requestSizeChange(width, height, forceChange, this.viewportController2.getViewportSize().getWidth(), this.viewportController2.getViewportSize().getHeight(), true);
        this.uiHandler.postDelayed(() -> SessionUiConnector2.this.applyCurrentSessionSize(width, height, forceChange), 1000L);
    }

    /**
     * Evaluated each time the returned BooleanSource is asked, so it reflects the session's ready
     * state at that moment, not at creation.
     */
    private static boolean isExtendedDisplaySession(final SessionSettings session) {
        return session.isReady();
    }

    /**
     * Target of the debounced size manager. It picks the final size, then sends it to a paused
     * stack or sets it on the controller's viewport. A NotConnectedException from either path is
     * logged and the request is dropped.
     */
    private void resolveSessionSize(final SessionContext context, final int width2, final int height2, final boolean forceChange, final int then, final int originalComputedWidth, final boolean isNewProfile) {
        try {
            int width3 = width2;
            int height3 = height2;
            boolean isChanged = forceChange;
            // A mirrored extended screen always uses the whole virtual screen's physical bounds
            // and ignores the requested size.
            if (ScaleUtils.isExtendedScreenMirrored()) {
                Rect bounds = this.displayTracker.getWholeVirtualScreenPhysical();
                width3 = bounds.width();
                height3 = bounds.height();
            } else if (this.contentView != null && !this.hasActivity && !this.sizeChangePending && this.contentView.getRootView().getHeight() - this.contentView.getHeight() <= this.statusBarHeight + this.navigationBarHeight && !this.contentView.getRootView().findViewById(ViewIds.sessionOverlay).isShown() && !context.getLayoutCheck().getAsBoolean()) {
                // Only one dimension is snapped. A request of 1080x2200 with a 1080x2150 content
                // view becomes 1080x2150 and counts as changed. If both dimensions differ from the
                // content view, the request is kept as is.
                if (width3 == this.contentView.getWidth()) {
                    height3 = this.contentView.getHeight();
                } else if (height3 == this.contentView.getHeight()) {
                    width3 = this.contentView.getWidth();
                }
                // Outside the mirrored case this branch overrides forceChange, so an unforced
                // request counts as changed only when snapping altered it.
                if (forceChange || (width3 != width2 || height3 != height2)) {
                    isChanged = true;
                } else {
                    isChanged = false;
                }
            }

            // Cleared on every pass, so the skip set by onDisplaySettingsUpdated lasts for one
            // resolved request only.
            this.sizeChangePending = false;
            if (this.sessionEngine.isStackPaused()) {
                Size size = new Size(width3, height3);
                // A new profile adjusts the size for the changed density and is always sent as
                // changed, even if the numbers match.
                if (isNewProfile) {
                    DpiHelper.adjustSessionSizeAfterDensityDpiChanged(size);
                    isChanged = true;
                }

                this.sessionEngine.sendInputEvent(size, isChanged, isNewProfile);
            } else {
                SessionUiController.getInstance().getViewport().setSize(width3, height3);
            }
        } catch (NotConnectedException e) {
            LogFacade.logError("SessionUIConnector", LogFacade.describeThrowable(e));
        }

    }

    /**
     * The event code and data are ignored; any scroll-mode event only tells MRVC that the mode
     * changed.
     */
    private void notifyMrvcScrollMode(final MRVCInitializer mrvcController, final int eventCode, final int eventData) {
        notifyScrollModeChanged(mrvcController);
    }

    /**
     * Like isExtendedDisplaySession, it reads isReady when the BooleanSource is asked, not when it
     * is created.
     */
    private static boolean isDesktopSession(SessionSettings session) {
        return session.isReady();
    }

    /**
     * Registered only when the profile enables keyboard sync. The observer watches the selected
     * input-method subtype setting, including descendant URIs, and fetches the IME driver through
     * a supplier, so it always uses the current stack. cleanupSession unregisters it.
     */
    private void registerInputMethodObserver() {
        if (Profile.ProfileValues.getBoolean2(this.sessionEngine.getWindowContextInstance().getProfile(), ICAProfile.keyboardSyncKey, false)) {
            this.inputMethodObserver = new KeyboardLayoutObserver(this.context, this.getUiHandler(), () -> SessionUiConnector2.this.getImeDriver());
            this.context.getContentResolver()
                    .registerContentObserver(Settings.Secure.getUriFor("selected_input_method_subtype"), true,
                            this.inputMethodObserver);
        }
    }

    /**
     * Three cases. A ready session uses the factory with !isHidden as its flag. A session that is
     * not ready but hidden uses the factory with false. Any other session uses the classic
     * creator, which is the only path that uses windowManager and canvasSize1; the other two are
     * the only ones that use eventSource and screenProvider2.
     */
    private SessionSizeCalculator createSessionSizeCalculator(final Profile profile,
                                                              final WindowManager windowManager,
                                                              final Rect2 canvasSize1,
                                                              final SessionContext context, final Context mainContext,
                                                              final IntValue intValue,
                                                              final SessionSettings session,
                                                              final BooleanSource eventSource,
                                                              final DisplayScreenProvider screenProvider2, final int initialColorDepth) {
        if (session.isReady()) {
            return SessionSizeCalculatorFactory.create(profile, context.getLayoutCheck(),
                    context.getWindowSupplier(), eventSource,
                    DisplayInfo.from(mainContext).getDisplaySize(),
                    SessionSizeCalculator.SessionSizeCalculators.navigationBarDelta(mainContext.getResources()), intValue,
                    !session.isHidden(), screenProvider2, initialColorDepth, sessionEngine.getWindowContextInstance());
        } else {
            return session.isHidden() ? SessionSizeCalculatorFactory
                    .create(profile, context.getLayoutCheck(), context.getWindowSupplier(), eventSource,
                            DisplayInfo.from(mainContext).getDisplaySize(),
                            SessionSizeCalculator.SessionSizeCalculators.navigationBarDelta(mainContext.getResources()),
                            intValue, false, screenProvider2, initialColorDepth, sessionEngine.getWindowContextInstance())
                    : ClassicSessionSizeCalculatorCreator
                    .createSessionSizeCalculator(profile, windowManager, canvasSize1, context.getLayoutCheck(),
                            context.getWindowSupplier(), DisplayInfo.from(mainContext)
                                    .getDisplaySize(), SessionSizeCalculator.SessionSizeCalculators.navigationBarDelta(mainContext.getResources()),
                            intValue, initialColorDepth, sessionEngine.getWindowContextInstance());
        }
    }

    /**
     * Called on every resume; the listener replaces scrollMode whenever the session sends event
     * type 0.
     */
    private void registerScrollModeListener() {
        this.sessionEngine.getSessionHandler().addListener(0, (eventCode, eventData) -> {
            this.onScrollModeUpdate(eventCode, eventData);
        });
    }

    /**
     * Forwards the stored focusState, not the argument, so setFocusState must update the field
     * before calling this; nothing is sent when there is no USB client.
     */
    private void forwardFocusState(final boolean hasFocus) {
        if (this.usbMonitorClient != null) {
            this.usbMonitorClient.forwardFocusChangeEvent(this.focusState.get());
        }
    }


    public IcaSessionManager getSessionEngine() {
        return this.sessionEngine;
    }

    /**
     * A forced request with no previous size, so the size manager treats it as a fresh size.
     */
    public void setSessionSize(final int width2, final int height2) {
        this.sessionSizeManager.requestSizeChange(width2, height2, true, 0, 0, false);
    }

    public ExtendedScreen getExtendedScreen() {
        return this.extendedScreen;
    }

    /**
     * Null-object touch data is not sent and reports false; any other data is sent and reports
     * true.
     */
    boolean sendTouchData(final MtVcTouchData touchData) {
        boolean handled = false;
        if (touchData != MtVcTouchData.NullMtVcTouchData) {
            this.touchEventsCallback.sendTouchData(touchData);
            handled = true;
        }

        return handled;
    }

    /**
     * Occlusion above the status and navigation bars counts as the input pane covering the session.
     */
    public int getKeyboardThreshold() {
        return statusBarHeight + navigationBarHeight;
    }

    /**
     * Reads the display scale factor from DpiHelper for the current context.
     */
    public int getScaleFactor() {
        return DpiHelper.Companion.getDisplayScaleFactor(context);
    }

    /**
     * Falls back to 100 when no extended screen is attached.
     */
    public int getExtendedScreenScale() {
        int result = 100;
        if (this.extendedScreen != null) {
            result = this.extendedScreen.getScaleFactor();
        }

        return result;
    }

    /**
     * Must run after the session engine is set. The size manager wraps a logging listener in a 500
     * ms debounce fed by the input event source, messageHandler and the window supplier, and
     * passes each request to resolveSessionSize with t0 as its context. The display listener is
     * registered next, and the calculator is built last, so sessionSizeCalculator stays null until
     * this returns.
     */
    public void initializeSession(final Profile profile,
                                  final WindowManager windowManager,
                                  final Rect2 screenCanvasSize,
                                  final SessionContext t0,
                                  final Context appContext,
                                  final IntValue intValue,
                                  final Handler messageHandler, final MediaRouter routerService, final DisplayManager displayService) {
        final SessionSettings session = this.sessionEngine.getWindowContextInstance();
        this.sessionCallback = intValue;
        // The same profile key is read again in applySessionSize for the DPI scaling mode.
        this.profileColorDepth = Profile.ProfileValues.getInt(profile, ICAProfile.sessionResolutionKey, 10, 1);
        final BooleanSource extendedDisplayCheck = () -> {
            return isExtendedDisplaySession(session);
        };
        this.displayTracker = new DisplayScreenHelper(appContext.getApplicationContext(), routerService, displayService);
        // The lambda's parameter names do not match their use: the first two values are the width
        // and height, and the last is isNewProfile.
        this.setSessionSizeManager(SessionSizeChangeListener.SessionSizeChangeListeners
                .debounced(SessionSizeChangeListener.SessionSizeChangeListeners.withLogging((orientation, requestedWidth, forceUpdate, lastComputedWidth, lastComputedHeight, isNewProfile) -> {
                    this.resolveSessionSize(t0, orientation, requestedWidth, forceUpdate, lastComputedWidth, lastComputedHeight, isNewProfile);
                }, LogHelper.createLogger(4, 32768L, "SessionSizeManager.")), this.getInputEventSource(), messageHandler, t0.getWindowSupplier(), 500L));
        this.requestOrientationUpdate(session);
        this.sessionSizeCalculator = this.createSessionSizeCalculator(profile, windowManager, screenCanvasSize, t0, appContext, intValue, session, extendedDisplayCheck, this.displayTracker, this.profileColorDepth);
    }

    /**
     * After the base teardown, any extended screen is destroyed with isHostFinishing true.
     */
    @Override
    public void onActivityDestroy2(final AppCompatActivity activity) {
        super.onActivityDestroy2(activity);
        if (this.isSessionSharingActive()) {
            LogFacade.logStage("SessionUIConnector", "SSMW_", "onActivityDestroy() Splash window closed.");
        }

        this.detachExtendedScreen(true);
    }


    public SessionUiConnector.TouchCallbackRegistrar getTouchCallbackRegistrar() {
        return this.touchCallbackRegistrar;
    }

    public void setSoftKeyboard(final ISoftKeyboard keyboard) {
        this.softKeyboard2 = keyboard;
    }

    /**
     * Reports every session event as unhandled, leaving it to other handlers.
     */
    @Override
    public boolean onSessionEvent(final int i, final int i2, final Intent intent, final Activity activity, final Handler handler, final View view, final ImageButton imageButton, final Runnable runnable) {
        return false;
    }


    public ScrollMode getScrollMode() {
        return scrollMode;
    }


    public void setViewportListener(CursorPositionListener listener) {
        this.viewportListener = listener;
    }

    /**
     * displayLifecycle is created in onActivityResumed, so a stop before any resume would find it
     * null.
     */
    @Override
    public void onActivityStop(final AppCompatActivity activity) {
        super.onActivityStop(activity);
        displayLifecycle.onSessionUpdated();
    }

    public SessionView getDisplayLifecycle() {
        return displayLifecycle;
    }

    public void setSessionEngine(IcaSessionManager sessionEngine) {
        this.sessionEngine = sessionEngine;
    }


    public Rect2 getCanvasSize() {
        return canvasSize;
    }

    public void setResetZoomPending(boolean b) {
        this.resetZoomPending = b;
    }

    /**
     * The display lifecycle hears about multi-window changes only while the session gate is
     * enabled.
     */
    @Override
    public void onMultiWindowModeChanged(final boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (GuiSessionGate.INSTANCE.isEnabled()) {
            this.displayLifecycle.onSessionHidden();
        }

    }

    public int getSessionId() {
        return this.sessionId;
    }

    /**
     * Down is always enabled at full alpha. Up is disabled and dimmed while recyclerView is
     * visible; otherwise it is enabled and shows the current scroll mode's start icon, which needs
     * scrollMode to be set.
     */
    public void updateScrollButtons(ImageButton up, ImageButton down, View recyclerView) {
        down.setEnabled(true);
        ReceiverViewUtils.setIconAlpha(down, 255);
        if (recyclerView.getVisibility() == View.VISIBLE) {
            up.setEnabled(false);
            ReceiverViewUtils.setIconAlpha(up, 102);
        } else {
            up.setEnabled(true);
            ReceiverViewUtils.setIconAlpha(up, 255);
            up.setImageResource(scrollMode.getCurrentMode().getStart());
        }
    }

    @Override
    protected void onRoamingEvent() {
        super.onRoamingEvent();
        // A roaming event restarts the controller's resizing logic with true.
        SessionUiController.getInstance().initResizing(true);
    }


    public SessionSizeCalculator getSessionSizeCalculator() {
        return sessionSizeCalculator;
    }

    /**
     * Needs scrollMode set by the session's event 0. Any later scroll-mode event then tells the
     * MRVC callback.
     */
    public void setMrvcScrollModeListener(MRVCInitializer mrvc) {
        scrollMode.setListener((eventCode, eventData)
                -> SessionUiConnector2.this.notifyMrvcScrollMode(mrvc, eventCode, eventData));

    }


    /**
     * On the workstation device the first call is swallowed, and the count moves only when that
     * device check passes. Sizes the controller's checkSize flags are also swallowed. An old size
     * of 0x0, the first layout, brings the window to front before the base handling.
     */
    @Override
    public boolean onPointerEvent(int width, int height, int oldWidth, int oldHeight, int type, int oldType) {
        LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "Resizing - onViewSizeChanged, width="
                + width + ", height=" + height + ", oldWidth=" + oldWidth + ", oldHeight=" + oldHeight);

        // Post-increment: the comparison sees the old count, so only the call that finds 0 returns
        // early; later calls fall through.
        if (DeviceEdgeCase.isZebraWorkstation(context) && this.resizeEventCount++ == 0) {
            return true;
        } else if (SessionUiController.getInstance().checkSize(width, height)) {
            LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate",
                    "Resizing - onViewSizeChanged, ignoring redundant size change on certain OneUI 6.0 DeX screen");
            return true;
        } else {
            if (oldHeight == 0 && oldWidth == 0) {
                ReceiverViewUtils.bringToFrontIfDexMode(activity);
            }

            return super.onPointerEvent(width, height, oldWidth, oldHeight, type, oldType);
        }
    }

    public Runnable getShowAction() {
        return showAction;
    }

    public void setOrientationUnavailable(boolean b) {
        this.orientationUnavailable = b;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setFocusState(hasFocus);
    }

    public Runnable getHideAction() {
        return hideAction;
    }

    public void setSessionSizeManager(SessionSizeChangeListener sessionSizeManager) {
        this.sessionSizeManager = sessionSizeManager;
    }

    public Handler getUiHandler() {
        return uiHandler2;
    }

    /**
     * hasActivity follows activity2, so passing null also ends the session-sharing state.
     */
    public void setActivity(AppCompatActivity activity2) {
        this.activity2 = activity2;
        this.hasActivity = activity2 != null;
    }

    public CursorPositionListener getDelegatingViewportListener() {
        return delegatingViewportListener;
    }

    /**
     * Moves to the parent of the current mode, shows its end message as a short toast, saves the
     * mode flags' name and reports the new mode to analytics and tap events.
     */
    public void applyScrollMode(Context context) {
        scrollMode.setCurrentMode(scrollMode.getCurrentMode().getParent());
        SessionManagerUtil.makeToast(this.context, scrollMode.getCurrentMode().getEnd(), 0, sessionEngine.getWindowContextInstance().isReady()).show();
        scrollMode.saveMode(context, scrollMode.getCurrentMode().getFlags().name());
        AnalyticsTracker.getInstance().setProperty("ScrollMode", scrollMode.getCurrentMode().getFlags().name());
        TapAnalytics.sendEventWithValue(TapEventName.FEATURE_APPEXP_SESSION_TOOLBAR, "buttonClick", "scrollMode." + scrollMode.getCurrentMode().getFlags().name());
    }

    /**
     * After the base view exists, it applies the intent's timings, adopts the view model's session
     * as the engine, takes the session id from its status and subscribes to USB events for that
     * id.
     */
    @Override
    protected SessionConnection createSessionView(final Activity activity, final Intent intent, final SessionUiController receiverViewModel) {
        SessionConnection sessionView = super.createSessionView(activity, intent, receiverViewModel);
        receiverViewModel.applyIntentTimings(intent);
        this.sessionEngine = receiverViewModel.getSession();
        this.sessionId = getSessionEngine().getWindowContextInstance().getStatus();
        initUsbMonitoring();
        return sessionView;
    }

    /**
     * Does nothing without an extended-screen session. Mirroring marks the session hidden, keeps
     * the check for consumeResizeCheck and pushes the current profile. Leaving mirroring resizes
     * the session to the current viewport rect, destroys the extended screen without host
     * finishing, drops the check and switches resizing to the main window.
     */
    public void onExtendedScreenToggled(boolean isSecondaryDisplayResolutionMirrored,
                                        BooleanSource eventSource) {
        if (ScaleUtils.getExtendedScreenSession() != null) {
            sessionEngine.getWindowContextInstance().setHidden(isSecondaryDisplayResolutionMirrored);
            ScaleUtils.getExtendedScreenSession().setMirrored(isSecondaryDisplayResolutionMirrored);
            if (isSecondaryDisplayResolutionMirrored) {
                resizeCheck = eventSource;
                updateExtendedScreenSession();
            } else {
                ViewportInfo.ImmutableRect sessionRect = this.viewportController2.getViewportInfo2().getViewportRect();
                setSessionSize(sessionRect.width(), sessionRect.height());
                detachExtendedScreen(false);
                resizeCheck = null;
                SessionUiController.getInstance().onResizingType(ResizingType.MainWindow);
            }
        }
    }

    /**
     * Cycles the mode through applyScrollMode, then updates the button's icon and its content
     * description from the new mode.
     */
    public void updateScrollModeButton(Context context, ImageButton scrollModeButton) {
        applyScrollMode(context);
        scrollModeButton.setImageResource(scrollMode.getCurrentMode().getStart());
        scrollModeButton.setContentDescription(this.context.getString(scrollMode.getCurrentMode().getSpan()));
        AnalyticsTracker.getInstance().setProperty("ScrollMode", scrollMode.getCurrentMode().getFlags().name());
    }

    /**
     * Keeps the superclass and local renderer the same so both getViewportHandler paths return
     * this renderer.
     */
    @Override
    public void setViewportHandler(ViewportRenderer viewportRenderer) {
        super.setViewportHandler(viewportRenderer);
        this.viewportController2 = viewportRenderer;
    }

    void notifyScrollModeChanged(MRVCInitializer mrvcController) {
        if (mrvcController.getMrvcEventsCallback() != null) {
            mrvcController.getMrvcEventsCallback().sendEventScrollModeChanged();
        }

    }

    /**
     * Rebuilds the size calculator for a new display setting. The old calculator must be a
     * TrackingSizeCalculator, or the cast fails. Its tracked width, height and orientation carry
     * over only when the tracked orientation equals the new one; then the new calculator is
     * seeded, the content-view snap is skipped once, and a forced request is made with the old
     * size as previous. Otherwise no request is made.
     */
    public void onDisplaySettingsUpdated(final int orientation, final Profile profile, final int initialColorDepth) {
        LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate",
                String.format(Locale.US, "Display settings updated: orientation=%d, new display setting=%d", orientation, initialColorDepth));
        final SessionSettings session = this.sessionEngine.getWindowContextInstance();
        WindowManager windowManager = (WindowManager) this.context.getSystemService("window");
        int oldWidth = this.sessionSizeCalculator.getWidth(orientation);
        int oldHeight = this.sessionSizeCalculator.getHeight(orientation);
        SessionSizeCalculator.TrackingSizeCalculator c = (SessionSizeCalculator.TrackingSizeCalculator) this.sessionSizeCalculator;
        int listeners = c.trackedWidth();
        int lastRequestedHeight = c.trackedHeight();
        int lastDisplaySetting = c.trackedOrientation();
        final BooleanSource eventSource = () -> {
            return isDesktopSession(session);
        };
        // Unlike initializeSession, this rebuild uses this object as the layout and window
        // context.
        this.sessionSizeCalculator = this.createSessionSizeCalculator(session.getProfile(), windowManager, this.canvasSize, this, this.context, this.sessionCallback, session, eventSource, this.displayTracker, initialColorDepth);
        if (lastDisplaySetting == orientation) {
            LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "Requesting session size change using the updated session size calculator.");
            this.sessionSizeCalculator.set(orientation, listeners, lastRequestedHeight);
            this.sizeChangePending = true;
            this.sessionSizeManager.requestSizeChange(this.sessionSizeCalculator.getWidth(orientation), this.sessionSizeCalculator.getHeight(orientation), true, oldWidth, oldHeight, false);
        }

    }

    /**
     * The refresh callback is keyed by the session id as a string, the same key cleanupSession
     * purges.
     */
    public void setupUsbMonitoring() {
        CtxUsbMonitorClientRepository.subscribeToUsbEnabledEventFor(String.valueOf(this.sessionId), SessionUiConnector2.this::refreshUsbMonitorClient);
    }

    public boolean isDesktopMode() {
        return this.inDesktopMode;
    }

    @Override
    protected ViewportController createBaseController(ViewportControllerFactory.ViewportListener callback) {
        // Wraps the base controller with a zoom reset driven by oneShotFlag.
        return ViewportController.ViewportControllers.withZoomReset(super.createBaseController(callback), this.oneShotFlag);
    }


    /**
     * When the connection has MRVC enabled, the wrapped MRVC controller is built and kept in
     * mobileDeviceController; otherwise the base implementation builds the controller.
     */
    @Override
    public IMobileDeviceController createMobileDeviceController(final MRVCInitializer mrvcController, final CallScope mobileHost, final Handler handler, final ISoftKeyboard softKeyboard, final boolean isScrollMode, final Profile profile) {

        if (this.sessionEngine.getWindowContextInstance().getConnection().isMrvcEnabled()) {
            this.mobileDeviceController = createMobileDeviceController(mrvcController);
            return this.mobileDeviceController;
        }

        return super.createMobileDeviceController(mrvcController, mobileHost, handler, softKeyboard, isScrollMode, profile);
    }


    /**
     * The keyboard counts as shown when the root view's height exceeds the content view's by more
     * than the two bars. Root 2400 and content 1500 with bars 80+130 gives 900 > 210, true;
     * content 2190 gives 210, false.
     */
    public boolean isKeyboardShown() {
        return this.contentView != null &&
                this.contentView.getRootView() != null &&
                this.contentView.getRootView().getHeight() - this.contentView.getHeight() > this.statusBarHeight + this.navigationBarHeight;
    }

    @Override
    public boolean isWindowModeAllowed() {
        return super.isWindowModeAllowed();
    }

    @Override
    public ViewportRenderer getViewportHandler() {
        return viewportController2;
    }

    /**
     * Runs on display changes for ready or hidden sessions, since only those register in
     * requestOrientationUpdate, and onDisplayDensityChanged calls it too. It requests the
     * calculator's size for orientation 2, unforced and with no previous size. The
     * non-short-circuit | evaluates both flags.
     */
    @Override
    public void onChanged() {
        final IcaSessionManager mSessionManager = this.sessionEngine;
        if (mSessionManager == null) {
            LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "onDisplaysChanged: Engine is null, skipping display change handling.");
        } else {
            final SessionSettings sessionInfo = mSessionManager.getWindowContextInstance();
            if (sessionInfo == null) {
                LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "onDisplaysChanged: Engine's session information (CtxSessionInfo) is null. Skipping display change handling.");
            } else {
                boolean isExtendedDesktop = sessionInfo.isReady();
                if (isExtendedDesktop | sessionInfo.isHidden()) {
                    this.sessionSizeManager.requestSizeChange(this.sessionSizeCalculator.getWidth(2), this.sessionSizeCalculator.getHeight(2), false, 0, 0, false);
                }

            }
        }
    }

    /**
     * The attached activity must implement ResizingObserver. The extended screen gets the message
     * too, except while it is the resizing host, set by forwardSessionSizeChange.
     */
    @Override
    public void onEvent(String event) {
        if (null != this.activity) {
            ((ResizingObserver) this.activity).onResizeMessage(event);
        }
        if (this.extendedScreen != null &&
                SessionUiController.getInstance().getResizingType() != ResizingType.ExtendedScreenHost) {
            this.extendedScreen.onResizeMessage(event);
        }
    }

    /**
     * Same routing as onEvent, but calls onResizeStarted on each receiver.
     */
    @Override
    public void onFinished() {
        if (null != this.activity) {
            ((ResizingObserver) this.activity).onResizeStarted();
        }
        if (this.extendedScreen != null &&
                SessionUiController.getInstance().getResizingType() != ResizingType.ExtendedScreenHost) {
            this.extendedScreen.onResizeStarted();
        }
    }

    /**
     * Needs activity2 set by setActivity. Installs a runnable that applies the real display size
     * once the seamless-window manager asks, requests a fullscreen session size, scales the
     * viewport to that size, then finishes the task and drops the activity.
     */
    @Override
    public void close() {
        final Point realDisplaySize = ReceiverViewUtils.getRealDisplaySize(this.activity2.getWindowManager());
        TwiWindowManager.setSessionSizeChangeRunnable(() -> {
            SessionUiConnector2.this.applyPhysicalDisplaySize(realDisplaySize);
        });
        TwiWindowManager.requestFullScreenSessionSizeChange();
        DisplayScaling.Factory.scaleViewport(viewportController2, realDisplaySize);
        this.activity2.finishAndRemoveTask();
        this.activity2 = null;
    }

    @Override
    public boolean isSessionSharingActive() {
        return this.hasActivity;
    }

    /**
     * Needs an extended-screen session from ScaleUtils; onExtendedScreenToggled checks for one
     * before calling this.
     */
    void updateExtendedScreenSession() {
        ScaleUtils.getExtendedScreenSession().updateProfile(this.getConnectionProfile());
    }

    /**
     * Invalidates the content view unless fullscreen, stores the requested resolution, refreshes
     * the display tracker, forces a size request with no previous size and redraws any extended
     * screen.
     */
    public void applyResolution(int resolutionWidth, int resolutionHeight) {
        if(!SessionUiController.getInstance().isFullscreen()){
            contentView.invalidate();
        }
        ScaleUtils.getRequestedResolution().set(resolutionWidth, resolutionHeight);
        displayTracker.refresh();
        sessionSizeManager.requestSizeChange(resolutionWidth, resolutionHeight,
                true, 0, 0, false);
        this.refresh();
    }

    /**
     * On a width-equal height mismatch, or when orientation was flagged unavailable, it forces a
     * size request for orientation 0 that skips zero sizes, then clears the flag.
     */
    public void matchDisplayViewWithSession() {
        if (isOneUi7DeXMismatch() || orientationUnavailable) {
            LogFacade.logVerbose("SessionUIConnector", "matchDisplayViewWithSessionSize, orientationUnavailable=" + orientationUnavailable);
            requestSessionSizeChange(true, 0, true);
            orientationUnavailable = false;
        }
    }

    /**
     * When the host stays open, the resize check is consumed, its result discarded, and the
     * keyboard is dismissed.
     */
    public void onExtendedScreenExit(boolean isHostFinishing) {
        LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "Extended screen exit event triggered. isHostFinishing=" + isHostFinishing);
        if (!isHostFinishing) {
            consumeResizeCheck();
            bringHostWindowToFront();
        }
    }

    /**
     * If building the view throws, the error is logged and extendedScreen keeps its previous
     * value.
     */
    public void connectExtendedScreen() {
        try {
            this.extendedScreen = new ExtendedScreenVirtualReceiverView(this);
            this.refresh();
        } catch (Exception e1) {
            LogFacade.logError("SessionUIConnector", "onExtendedScreenConnected: " + e1.getMessage());
        }
    }

    public Profile getConnectionProfile() {
        return this.sessionEngine == null ? null : this.sessionEngine.getProfile();
    }

    /**
     * Unregisters the IME observer if one was registered, destroys the session's USB client and
     * resets the shared subject state.
     */
    public void cleanupSession() {
        if (this.inputMethodObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(this.inputMethodObserver);
        }

        // The client is taken from the repository before the session's enablers are purged, then
        // destroyed after the purge.
        CtxUsbMonitorClient usbClientMonitor = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(String.valueOf(this.sessionId));

        // stop and destroy USB Monitor Client
        CtxUsbMonitorClientRepository.purgeUsbEnablersFor(String.valueOf(this.sessionId));
        if (usbClientMonitor != null) {
            usbClientMonitor.destroyUsbClientMonitor();
        } else {
            LogFacade.logInfoFeature("CtxUsb", "USB", "USB Client Monitor instance is null during session destruction. Ensure proper initialization.");
        }
        BriroTiaState.INSTANCE.resetSubject();
    }

    /**
     * Needs hidDispatcher, which initialize creates; the wrapper is chosen by the current layout
     * mode.
     */
    public InputEventListener.ForwardingInputListener createInputListener() {
        return ExtendedScreenHidFactory.Companion.createHidDispatcher(DisplayScreenHelper.getLayoutMode(), this.hidDispatcher);
    }

    /**
     * Creates the holder on first use so that null keeps meaning "no focus event yet", then
     * forwards the value to any USB client.
     */
    public void setFocusState(boolean hasFocus) {
        if (focusState == null) {
            this.focusState = new AtomicBoolean(hasFocus);
        } else {
            focusState.set(hasFocus);
        }
        forwardFocusState(hasFocus);
    }

    /**
     * Records the status-bar top and navigation-bar bottom insets and pushes them to the size
     * calculator. An exception, for example from a calculator not yet built, is logged. The insets
     * are returned as given.
     */
    @Override
    public WindowInsets onApplyWindowInsets(final View view, final WindowInsets windowInsets) {
        try {
            statusBarHeight = windowInsets.getInsets(WindowInsets.Type.statusBars()).top;
            navigationBarHeight = windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            this.getSessionSizeCalculator().setStatusBarHeight(statusBarHeight);
            this.getSessionSizeCalculator().setNavigationBarHeight(navigationBarHeight);
        } catch (Exception e) {
            LogFacade.logThrowable("SessionUIConnector", e.getMessage(), e);
        }
        return windowInsets;

    }

    public void onExtendedScreenCreated(final ExtendedScreen extendedScreen, final Intent intent, final Context context) {
        this.attachExtendedScreen(extendedScreen);
    }

    /**
     * Needs sessionEngine set. Size changes from the renderer are logged and posted to the
     * handler. The renderer is attached to its session state, and a HID dispatcher over the shared
     * queue and renderer is given to the engine behind a logging wrapper. The IME observer is
     * registered last.
     */
    @Override
    public void initialize(Context context) {
        super.initialize(context);
        session = SessionSizeListener.SessionSizeListeners.wrapWithLogging((width, height)
                -> SessionUiConnector2.this.postSessionSizeChange(width, height),
                LogHelper.createLogger(4, 32768L, "SessionSizeListener."));
        viewportController2.setRendererListener(session);
        viewportController2.attachRenderer(viewportController2.getSessionState());

        hidDispatcher = new SessionInputDispatcher(inputEventSource, viewportController2);
        sessionEngine.setHidDispatcher(InputChain.InputDriverLogger.withLogging(hidDispatcher,
                LogHelper.createLogger(4, 524288L, "HidDispatcher.")));
        registerInputMethodObserver();
    }

    public void attachExtendedScreen(ExtendedScreen extendedScreen) {
        this.extendedScreen = extendedScreen;
    }

    /**
     * Touches go to the multitouch channel only when a real callback is set, the scroll mode is
     * multi-touch, the parent did not handle the event and the source is not exactly mouse;
     * scrollMode must be set once a callback exists.
     */
    public boolean handleTouchEvent(MotionEvent event, boolean eventProcessedByParent) {
        if (touchEventsCallback != IMtVcTouchEventsCallback.NullTouchEventsCallback &&
                scrollMode.isMultiTouch() && !eventProcessedByParent && event.getSource() != InputDevice.SOURCE_MOUSE) {
            MtVcTouchData touchData = MtVcTouchData.convertAndroidEventToTouchData(event, viewportController2.getViewportInfo2());
            return sendTouchData(touchData);
        } else {
            return false;
        }
    }

    @Override
    public void prepare() {
    }

    /**
     * Only with an attached extended screen: the display tracker is refreshed and then the screen
     * redraws.
     */
    public void refresh() {
        if (extendedScreen != null) {
            displayTracker.refresh();
            extendedScreen.redraw();
        }
    }

    /**
     * Bringing the host forward is done by dismissing the keyboard.
     */
    public void bringHostWindowToFront() {
        LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "Bringing the host window to the front to ensure visibility.");
        super.dismissKeyboard();
    }

    public void initUsbMonitoring() {
        this.setupUsbMonitoring();
    }

    /**
     * Returns the superclass's renderer; setViewportHandler keeps it equal to the local field.
     */
    public ViewportRenderer getViewportHandlerFromSuper() {
        return super.getViewportHandler();
    }

    /**
     * Builds the MRVC controller and gives it to the renderer as its device controller.
     */
    public void attachMobileDeviceController(MRVCInitializer mrvc) {
        this.mobileDeviceController = createMobileDeviceController(mrvc);
        viewportController2.setDeviceController(mobileDeviceController);
    }

    /**
     * The attached screen must be an ExtendedScreenVirtualReceiverView for the capture cast to
     * succeed.
     */
    public Bitmap readExtendedScreenBitmap() {
        if (extendedScreen == null) {
            LogFacade.logVerbose("SessionUIConnector", "readExtendedScreenBitmap: Extended screen is null");
            return null;
        } else {
            return ((ExtendedScreenVirtualReceiverView) extendedScreen).captureBitmap();
        }
    }


    /**
     * The display rect always starts at 0,0. A locked session ratio also refreshes the extended
     * screen.
     */
    void updateDisplayRect(Boolean sessionRatioLocked, int currentDisplayWidth,
                           int currentDisplayHeight) {
        ScaleUtils.setDisplayRect(new Rect(0, 0, currentDisplayWidth, currentDisplayHeight));
        if (sessionRatioLocked) {
            this.refresh();
        }
    }

    /**
     * Desktop mode needs both the configuration check and a matching desktop display. A new
     * SecondDisplayManager is built on each resume, with postWindowFlagChange as its flag
     * callback, and the scroll-mode listener is added, all before the base resume runs.
     */
    @Override
    public void onActivityResumed(AppCompatActivity activity, Configuration configuration) {
        this.inDesktopMode = PlatformUtils.isSemDesktopMode(configuration) && PlatformUtils.hasSamsungDesktopDisplay((DisplayManager)
                activity.getSystemService("display"));

        Profile profile = this.sessionEngine.getWindowContextInstance().getProfile();
        this.displayLifecycle = new SecondDisplayManager(activity, profile,
                viewportController2, this.canvasSize, this::postWindowFlagChange);
        this.registerScrollModeListener();
        super.onActivityResumed(activity, configuration);
    }

    /**
     * The controller uses uiHandler, a 2000 ms argument, the keyboard proxy rather than the
     * keyboard itself, and the session's connected state and profile depth and limit, behind a
     * logging wrapper.
     */
    public IMobileDeviceController createMobileDeviceController(MRVCInitializer mrvc) {
        return IMobileDeviceController.Impl.wrapWithLogging(mrvc.getMrvcCallbackHost()
                        .createDeviceController(this.uiHandler, 2000L, this.keyboardController, this.keyboardProxy,
                                mrvc.getSoftKeyboardStateToMRVCKeyboardFlagsConverter(),
                                mrvc.getMrvcOnBindCommit(),
                                this.sessionEngine.getWindowContextInstance().isConnected(),
                                this.sessionEngine.getWindowContextInstance().getConnection()
                                        .getProfileDepth(this.sessionEngine.getWindowContextInstance().getProfile()),
                                this.sessionEngine.getWindowContextInstance().getConnection()
                                        .getProfileLimit(this.sessionEngine.getWindowContextInstance().getProfile())),
                LogHelper.createLogger(4, 16777216L, "MobileDeviceController."));
    }

    /**
     * Acts only in desktop mode.
     */
    public void handleConfigurationChange(Boolean sessionRatioLocked,
                                          int currentDisplayWidth, int currentDisplayHeight, Configuration configuration) {
        if (PlatformUtils.isSemDesktopMode(configuration)) {
            this.updateDisplayRect(sessionRatioLocked, currentDisplayWidth, currentDisplayHeight);
        }
    }

    @Override
    public void reapplyDexSystemKeys() {
        super.reapplyDexSystemKeys();
        // After the base reapplies system keys, the display lifecycle lays itself out again.
        this.displayLifecycle.requestLayout();
    }

    /**
     * The count moves only when the base check is false, so with a fresh count the third such call
     * returns true. If onPointerEvent already counted once, the second call does. Because the
     * count only rises, this case fires at most once.
     */
    @Override
    public boolean isZeroPoint(int type, int width) {
        return super.isZeroPoint(type, width) || this.resizeEventCount++ == 2;
    }

    /**
     * One-shot: returns the check's value, or false when none is set, and clears it.
     */
    public boolean consumeResizeCheck() {
        boolean showToast = false;
        if (resizeCheck != null) {
            showToast = resizeCheck.getAsBoolean();
            resizeCheck = null;
        }
        return showToast;
    }

    /**
     * Only ready or hidden sessions listen for display changes, which reach onChanged.
     */
    void requestOrientationUpdate(SessionSettings session) {
        if (session.isReady() || session.isHidden()) {
            displayTracker.addListener(this);
        }
    }

    @Override
    public void attachActivity(AppCompatActivity activity) {
        super.attachActivity(activity);
        // Attaching an activity tells the display lifecycle that the session is hidden.
        this.displayLifecycle.onSessionHidden();
    }

    public void detachExtendedScreen(boolean isHostFinishing) {
        if (this.extendedScreen != null) {
            // isHostFinishing is passed to the screen's destroy; the field is cleared so later
            // refreshes and resize messages skip it.
            this.extendedScreen.destroy(isHostFinishing);
            this.extendedScreen = null;
        }
    }

    public void enterFloatingWindowMode(final int requestedWidth, final int contentHeight) {
        LogFacade.logInfoFeature("SessionUIConnector", "FloatingWindow", "Entering floating window mode with requested dimensions: width=" + requestedWidth + ", height=" + contentHeight);
        // A forced request with the current viewport size as the previous size.
        this.sessionSizeManager.requestSizeChange(requestedWidth, contentHeight, true, this.viewportController2.getViewportSize().getWidth(), this.viewportController2.getViewportSize().getHeight(), false);
    }

    /**
     * A changed density forces a delayed new-profile request for orientation 0 that skips zero
     * sizes; display-change handling runs in both cases.
     */
    @Override
    public void onDisplayDensityChanged(boolean isSameDpi) {
        super.onDisplayDensityChanged(isSameDpi);
        if (!isSameDpi) {
            LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "Density DPI changed, requesting resolution update to refresh the viewport.");
            this.applySessionSizeChange(true, 0, true, true);
        }
        this.onChanged();
    }

    public SessionInputDispatcher getHidDispatcher() {
        return this.hidDispatcher;
    }

    /**
     * Non-delayed form: the size comes from the calculator for the given orientation.
     */
    public void requestSessionSizeChange(final boolean skipZeroSize, final int orientation, final boolean forceChange) {
        this.applySessionSizeChange(skipZeroSize, orientation, forceChange, false);
    }

    /**
     * Keeps the fullscreen state and, while it is on, the handler that takes Back to leave it, then
     * asks for the session size of the new layout as the other size requests do.
     */
    public void setFullscreen(final boolean fullscreen, final BooleanSource backHandler) {
        this.fullscreen = fullscreen;
        this.fullscreenBackHandler = fullscreen ? backHandler : null;
        this.requestSessionSizeChange(false, this.context.getResources().getConfiguration().orientation, fullscreen);
    }

    /**
     * Has the host follow the device's input method: sends the current keyboard layout and locale
     * through the IME channel, when the session has one.
     */
    public void enableLocalIme() {
        // getImeDriver dereferences sessionEngine, so a missing engine is handled here as "no IME
        // channel".
        final ImeVirtualDriver imeDriver = this.sessionEngine != null ? this.getImeDriver() : null;
        if (imeDriver != null) {
            imeDriver.syncKeyboardLayoutToServer();
        }
    }

    public InputEventQueue getInputEventSource() {
        return this.inputEventSource;
    }

    /**
     * Takes the calculator's size for the orientation. When skipZeroSize is set, a zero or
     * negative dimension drops the request. With client-DPI matching and requiresDelay, the size
     * is requested one second later as a new profile and again one second after that; otherwise it
     * is requested at once with the current viewport size as previous.
     */
    public void applySessionSizeChange(final boolean skipZeroSize, final int orientation, final boolean forceChange, final boolean requiresDelay) {
        int adjustedWidth = this.sessionSizeCalculator.getWidth(orientation);
        int adjustedHeight = this.sessionSizeCalculator.getHeight(orientation);
        if (skipZeroSize && (adjustedWidth <= 0 || adjustedHeight <= 0)) {
            LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "Skipping session size change due to invalid dimensions (width or height is zero).");
        } else {
            LogFacade.logInfoFeature("SessionUIConnector", "SessionUiUpdate", "Requesting session size change: skipZeroSize=" + skipZeroSize + ", orientation=" + orientation + ", width=" + adjustedWidth + ", height=" + adjustedHeight + ", forceChange=" + forceChange);
            if (DpiHelper.isMatchClientDpiEnabled() && requiresDelay) {
                this.uiHandler.postDelayed(() -> {
                    SessionUiConnector2.this.requestSessionSizeDelayed(adjustedWidth, adjustedHeight, forceChange);
                }, 1000L);
            } else {
                this.sessionSizeManager.requestSizeChange(adjustedWidth, adjustedHeight, forceChange, this.viewportController2.getViewportSize().getWidth(), this.viewportController2.getViewportSize().getHeight(), false);
            }

        }
    }

    public CursorPositionListener getViewportCache() {
        return viewportCache;
    }

    /**
     * Marking the extended screen as resizing host stops onEvent and onFinished from forwarding to
     * it; the resolution is then applied as a forced request.
     */
    public void forwardSessionSizeChange(final int width, final int height) {
        LogFacade.logVerbose("SessionUIConnector", "requestSessionSizeChangeProxy: width=" + width + ", height=" + height);
        SessionUiController.getInstance().onResizingType(ResizingType.ExtendedScreenHost);
        this.applyResolution(width, height);
    }
}
