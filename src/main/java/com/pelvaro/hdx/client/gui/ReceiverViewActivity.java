package com.pelvaro.hdx.client.gui;

import selvevio.SelveVio;

import app.analytics2.CasEventUtil;

import app.store.SessionConnection;

import content.ContentChangeObserver;

import app.inspect.DeviceType;

import audio.FeatureFlags;

import finish.FinishRequestState;

import session.GuiSessionGate;

import app.ui2.GestureSettingsItem;

import app.input.BackKeyHandler;
import input.InputSettings;
import app.input.KeyDispatcher;
import app.input.OrientationListener;

import inputsink.InputSinkHost;

import app.keyboard.toolbar.KeyboardToggleHandler;
import app.keyboard.toolbar.ModifierKeys;

import pool.VisibilitySupplier;

import app.session2.ProcessUtils;

import app.brirotia.BriroTiaState;

import io.reactivex.disposables.CompositeDisposable;

import app.receiver.IntSource;
import app.receiver.PermissionDialogController;
import app.receiver.ReceiverConfigHolder;
import app.receiver.ReceiverViewUtils;
import app.receiver.ViewFinder;

import resources.AnimIds;
import app.resources.DrawableIds2;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import scaling.ScaleUtils;

import app.nordevia.BriroTia;

import startup.StartupManager;

import state.ConnectivityReceiver;
import state.StateTracker;

import viewport2.ViewportController;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.Rational;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwnerKt;

import com.pelvaro.client.module.vd.MultiMedia.WebcamPlayer;
import com.pelvaro.client.module.vd.audio.AudioUtils;
import com.pelvaro.client.module.vd.euem.EuemInfo;
import com.pelvaro.client.module.vd.fido2.Fido2Constants;
import com.pelvaro.client.module.vd.fido2.Fido2Util;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.twi.client.appswitcher.AppSwitcherUtil;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.common.uihdx.util.PipController;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.csilibrary.CSINotification;
import com.pelvaro.csilibrary.CSINotificationCallback;
import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.DeviceId;
import com.pelvaro.hdx.client.ErrorReporter;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.accessibility.AccessibilityUtil;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.application.ReconnectionCoordinator;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.SizeAwareSoftKeyboard;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingDialogManager;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingObserver;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingType;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ConfigurationChangedResult;
import com.pelvaro.hdx.client.gui.sessionUiConnection.CursorPositionListener;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionContext;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector2;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarDialogFragment;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarEvents;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarNotchHandler;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil;
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil;
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength;
import com.pelvaro.hdx.client.gui.toolbar.csi.qualityChart.NetworkDataPoller;
import com.pelvaro.hdx.client.gui.toolbar.draggableView.DraggableWrapper;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.CurrentSession;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionMetadata;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;
import com.pelvaro.hdx.client.util.ActivityHost;
import com.pelvaro.hdx.client.util.BiometricAuthController;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.hdx.client.util.LifecycleHelper;
import com.pelvaro.hdx.client.util.LockState;
import com.pelvaro.hdx.client.util.PermissionRouter;
import com.pelvaro.hdx.client.util.PipControllerStub;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.StartupHelper;
import com.pelvaro.hdx.client.util.StatsOverlayFactory;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.Transformer2;
import com.pelvaro.hdx.client.util.WindowFlagHelper;
import com.pelvaro.util.CrashHandler;
import com.pelvaro.util.LogFacade;
import com.pelvaro.util.MetricsUtilityHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;

import java.util.HashMap;
import java.util.Map;

/**
 * As a ResizingObserver it receives the session's resize start and stop through onResizeStarted
 * and onResizeMessage. It registers itself for application-wide lifecycle callbacks, so the
 * onActivity* methods fire for every activity in the app, this one included. As a
 * CameraDialogParent it supplies the USB monitor and handles front/back camera selection.
 */
public class ReceiverViewActivity extends AppCompatActivity implements ResizingObserver, Application.ActivityLifecycleCallbacks,
        CameraDialog.CameraDialogParent {
    private static final String TAG = "ReceiverViewActivity";
    /**
     * Step tag passed to LogFacade.beginStep/endStep around onCreate and the UI factory call, and
     * closed with endPhase at the end of onCreate.
     */
    private static final String STARTUP_ITEM_TAG = "LaunchReceiverViewActivity";

    AppCompatImageButton horizontalToolbarButton;
    /**
     * Disposed in onDestroy only when it is non-null and not already disposed.
     */
    CompositeDisposable disposable;
    ToolbarNotchHandler toolbarController;
    /**
     * Receives the fullscreen state through updateFloatingOverlay; it is null until
     * setFloatingOverlay is called, which is why updateFloatingOverlay checks it.
     */
    private KeyboardToggleHandler floatingOverlay;
    String sessionType;
    /**
     * Returned by sessionManager.registerMrvcHost in onCreate, then handed to OrientationListener
     * and to ActivityForResultInterface.dispatchResult, so it must be set before either of those
     * runs.
     */
    private CallScope activityResultHandler;
    View inputView;
    private ImageButton keyboardButton;
    private ContentChangeObserver contentObserver;
    /**
     * Result of initSession in onCreate; it can be null, in which case the non-UI input settings
     * are not applied.
     */
    private SessionConnection sessionInfo;
    /**
     * Built once in onCreate. Applying it with the tablet flag returns the root view.
     * onConfigurationChanged applies it again to rebuild the hierarchy when the screen density
     * changes.
     */
    private Transformer2 layoutFactory;
    /**
     * Created only by enterPipIfSupported. onPictureInPictureModeChanged and onAcrRetryResult read
     * it afterwards.
     */
    PipControllerStub pipController;
    // Remembers whether the activity is resumed.
    boolean resumed;
    RelativeLayout toolbarLayout;
    private OrientationListener layoutChangeHelper;
    /**
     * Kept so that onDestroy can remove from TerminationList the same instance that onCreate
     * added.
     */
    private IntSource terminateHandler;
    /**
     * Non-null only while the CSI chart is active. onDestroy uses its presence to decide whether
     * to clear the CSI session listener and stop polling.
     */
    private NetworkDataPoller qualityChart;
    private Animation toolbarHideAnimation;
    private Animation toolbarShowAnimation;
    private RelativeLayout rootLayout;
    ImageView collapseToolbarView;
    ImageView expandToolbarView;
    AppCompatImageButton verticalToolbarButton;
    /**
     * Key under which this activity is tracked in activityStates and passed on as the host to the
     * result dispatcher.
     */
    private Activity activityRef = this;
    /**
     * Set from checkPipTask each time the non-floating picture-in-picture mode ends.
     * onAcrRetryResult uses it to decide whether to restore the task.
     */
    boolean sessionInPip = false;
    ToolbarEvents toolbarManager = ToolbarEvents.Companion.getInstance();
    /**
     * Read once from ToolbarUtil in onCreate. It selects between the draggable-button toolbar
     * (true) and the legacy arrow toolbar (false) in every toolbar method.
     */
    boolean newToolbarEnabled = false;
    /**
     * Refreshed from GuiSessionGate in onCreate, in onConfigurationChanged and in
     * tryEnterFloatingWindow. It picks which branch onPictureInPictureModeChanged takes.
     */
    boolean floatingWindowEnabled = false;
    /**
     * Started in onCreate and again in onResume, and reset on every user interaction.
     */
    private BiometricAuthController toolbarAutoHider = new BiometricAuthController(this);
    /**
     * Its listener is set in onCreate by registerDisconnectAction so that it hides the soft
     * keyboard.
     */
    private final KeyDispatcher pendingActions = new BackKeyHandler();
    /**
     * The floating action button's listener gets the first chance at each touch. Only an
     * unconsumed event falls through to the activity's own onTouchEvent.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (sessionUiController.getFabTouchListener().onTouch(view, event)) {
                return true;
            }
            return onTouchEvent(event);
        }
    };
    /**
     * Stays null when fullscreen is unavailable or the legacy toolbar Runnable has not run;
     * toggleFullscreen checks for null before swapping its image.
     */
    private ImageButton fullscreenButton = null;
    /** Requests that the session go into fullscreen mode. */
    boolean fullscreenMode = false;
    private ResizingDialogManager resizingDialogManager = new ResizingDialogManager(this);
    private StateTracker sessionStateTracker = StateTracker.getInstance();
    private MRVCInitializer mrvcInitializer = new MRVCInitializer();
    /**
     * A handler used to delay activity termination on user request to allow
     * the server time to send a disconnect message.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Copied from isInMultiWindowMode in onCreate and updated in onMultiWindowModeChanged. The
     * session controller reads it through the lambda passed to attachView.
     */
    private boolean inMultiWindow = false;
    SessionUiController sessionManager;
    /**
     * The inner assignment sets sessionManager first, so both fields come from the same singleton
     * instance. That ordering is why sessionManager has no initializer of its own.
     */
    SessionContext sessionUiController = (sessionManager = SessionUiController.getInstance()).getUiHost();
    /** Whether or not the VC window is mobile friendly */
    private boolean mobileFriendly = false;
    /**
     * Created by createSensVcHost near the end of onCreate. Permission results, location returns
     * and request code 2000 in onActivityResult use it.
     */
    private PermissionDialogController sessionLauncher = null;
    private GestureSettingsItem pendingEvent = null;
    /**
     * Raw map from Activity to Boolean. registerActivityState stores null, onActivityResumed
     * stores TRUE and onActivityPaused stores FALSE, but only for keys already present, so other
     * activities' callbacks never add entries. onActivityDestroyed removes the key.
     */
    private Map activityStates = new HashMap<>();
    /**
     * Swapped to a supplier of FALSE on any activity pause and to one of TRUE on any resume.
     */
    private VisibilitySupplier visibleSupplier = () -> initialVisibleState();
    /**
     * Generation counter for scheduleToolbarHide: each scheduled hide takes the next value, and a
     * runnable acts only if its value is still the latest.
     */
    private int toolbarHideToken = 0;
    View.OnClickListener toolbarClickListener;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Registered with a filter for exactly the "finish_pip_activity" action in
     * enterPipIfSupported. It is unregistered when the non-floating picture-in-picture mode ends.
     */
    BroadcastReceiver pipFinishReceiver;
    /**
     * When true, the next onUserLeaveHint skips the picture-in-picture attempt, calls the base
     * implementation and clears the flag. It is set by the ActivityHost release, by onDialogResult
     * and by toggleFullscreen, which copies fullscreenMode into it.
     */
    boolean pipRequested;
    ActivityHost pipCallbacks;

    /**
     * Constructor.
     */
    public ReceiverViewActivity() {
        toolbarClickListener = view -> onToolbarButtonClicked(view);
        // The receiver gets a supplier rather than a value, so the resumed state is read each time
        // it asks, not frozen at construction.
        connectivityReceiver = new ConnectivityReceiver(() -> isCurrentActivityResumed());
        pipFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A match disconnects the session before finishing, so closing the
                // picture-in-picture window through this broadcast also ends the remote session.
                if (intent.getAction().equals("finish_pip_activity")) {
                    sessionManager.disconnect();
                    finish();
                }
            }
        };
        pipRequested = false;
        pipCallbacks = new ActivityHost() {
            @Override
            public void release() {
                // Marks picture-in-picture as requested, which makes the next onUserLeaveHint take
                // the plain base path.
                pipRequested = true;
            }

            @Override
            public Activity getActivity() {
                return ReceiverViewActivity.getActivity(ReceiverViewActivity.this);
            }
        };
    }

    /**
     * Logs whether the Workspace Hub profile key is on, then sets the global lock state.
     */
    private void updateWorkspaceHubState(Profile profile) {
        String profileKey = ICAProfile.enableWorkspaceHubKey;
        LogFacade.logInfoFeature(TAG, "SessionUiUpdate",
                String.format("Workspace Hub feature is %s for the current session.",
                        Profile.ProfileValues.getBoolean2(profile, profileKey, false) ? "enabled" : "disabled"));
        String currentProcessName = ProcessUtils.stripProcessSuffix(
                ProcessUtils.getProcessName(getApplication(), ProcessUtils.getMyPid()));
        // The lock is set only when all four terms hold: a non-null process name that, with its
        // suffix stripped, equals "wfica" ignoring case; a window context that is not restricted;
        // and the profile key true. Short-circuiting means getSession() is not consulted when the
        // process name does not match.
        LockState.setLocked(currentProcessName != null
                && currentProcessName.equalsIgnoreCase("wfica")
                && !getSession().getWindowContextInstance().isRestricted()
                && Profile.ProfileValues.getBoolean2(profile, profileKey, false));
    }

    private void registerActivityState(Activity host) {
        // Stores null so that the lifecycle callbacks, which only update keys already present,
        // start tracking this activity.
        activityStates.put(host, null);
    }

    private final ViewportRenderer getSessionFlags() {
        return sessionManager.getViewport();
    }

    /**
     * Does nothing below API level VANILLA_ICE_CREAM or for a null view. In immersive mode it
     * removes the insets listener and zeroes the margins. Otherwise it installs onApplyInsets and
     * requests a fresh insets pass so the margins are applied right away.
     */
    static void applyWindowInsets(ViewGroup view, boolean isImmersive) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (isImmersive) {
                ViewCompat.setOnApplyWindowInsetsListener(view, null);
                // Clear margins to prevent padding doubling
                clearMargins(view);
            } else {
                ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> onApplyInsets(v, insets));
                ViewCompat.requestApplyInsets(view);
            }
        }
    }

    private Boolean getActivityState(Activity activity) {
        // Casts the raw map value. The result is null both for untracked activities and for a
        // tracked one that has not yet been paused or resumed.
        return (Boolean) activityStates.get(activity);
    }

    private final CursorPositionListener getSessionStateFlags() {
        return sessionManager.getCanvas();
    }

    /**
     * Static accessors like this one let the anonymous runnables and other classes in the package
     * read or write private fields directly, with no checks of their own.
     */
    static VisibilitySupplier getVisibleSupplier(ReceiverViewActivity host) {
        return host.visibleSupplier;
    }

    static Activity getActivity(ReceiverViewActivity host) {
        return host.activityRef;
    }

    /**
     * Returns a Runnable that, when run, looks up the legacy toolbar views in rootView and wires
     * their listeners and animations. Each long-click listener comes from applying
     * createOnLongClickListener to the button's tooltip id. appContainer is passed on to
     * updateScrollButtons when the expand arrow is clicked.
     */
    private Runnable createToolbarClickRunnable(View rootView, View appContainer, Transformer2 createOnLongClickListener,
            SizeAwareSoftKeyboard softKeyboard) {
        return new Runnable() {
            private RelativeLayout createLayoutButton(int id, int tooltipId) {
                // No null check: the layout must contain this id, or the listener call fails.
                RelativeLayout layoutButton = (RelativeLayout) rootView.findViewById(id);
                layoutButton.setOnClickListener(createClickListener(id));
                layoutButton.setOnLongClickListener(
                        (View.OnLongClickListener) createOnLongClickListener.apply(new IntValue.ConstantIntValue(tooltipId)));
                return layoutButton;
            }

            private ImageButton createImageButton(int id, int tooltipId) {
                // Forces the button visible, since several toolbar buttons start hidden and appear
                // only when their feature is on.
                ImageButton imageButton = (ImageButton) rootView.findViewById(id);
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setOnClickListener(createClickListener(id));
                imageButton.setOnLongClickListener(
                        (View.OnLongClickListener) createOnLongClickListener.apply(new IntValue.ConstantIntValue(tooltipId)));
                return imageButton;
            }

            private ImageButton createOptionalImageButton(int id, int tooltipId, int container) {
                // The container is shown only if it exists in this layout, but the button itself
                // is still required by createImageButton.
                View c = rootView.findViewById(container);
                if (c != null) {
                    c.setVisibility(View.VISIBLE);
                }
                return createImageButton(id, tooltipId);
            }

            private View.OnClickListener createClickListener(int id) {
                // Every toolbar button shares this listener shape, and the clicked id picks the
                // action in handleToolbarClick.
                return v -> handleToolbarClick(id, softKeyboard, v);
            }

            // Most branches hide the toolbar at once (delay 0) before acting, so the toolbar does
            // not cover a dialog, the app switcher or the disconnect prompt. The flag-toggling
            // branches leave it open.
            private void handleToolbarClick(int id, SizeAwareSoftKeyboard softKeyboard, View v) {
                if (id == ViewIds.homeButton) {
                    // Hides an open soft keyboard before back navigation so that it does not stay
                    // over the session once the activity goes back.
                    if (softKeyboard.getState() == ISoftKeyboard.State.UP) {
                        softKeyboard.hide2(ISoftKeyboard.StateListener.NO_OP_LISTENER);
                    }
                    scheduleToolbarHideOf(ReceiverViewActivity.this, 0L);
                    onBackNavigation();
                    TapAnalytics.sendToolbarButtonClick("HDX_Session_Home");
                    ToolbarUtil.Companion.trackEvent("Disconnect");
                } else if (id == ViewIds.closeButton) {
                    scheduleToolbarHideOf(ReceiverViewActivity.this, 0L);
                    disconnectFromServer(true);
                    TapAnalytics.sendToolbarButtonClick("HDX_Session_Close");
                    ToolbarUtil.Companion.trackEvent("Logoff");
                } else if (id == ViewIds.gesturesButton) {
                    scheduleToolbarHideOf(ReceiverViewActivity.this, 0L);
                    getSession().getWindowManager().getDialogManager().enqueueDialogItem(new GestureSettingsItem());
                } else if (id == ViewIds.appSwitcherButton) {
                    scheduleToolbarHideOf(ReceiverViewActivity.this, 0L);
                    ToolbarUtil.Companion.launchAppSwitcher((ReceiverViewActivity) getActivity(ReceiverViewActivity.this));
                } else if (id == ViewIds.fullscreenButton) {
                    toggleFullscreen();
                } else if (id == ViewIds.extendedKeysButton) {
                    toggleExtendedKeys((ImageButton) v);
                } else if (id == ViewIds.keyboardHelpButton) {
                    // keyboardHelp toggles the 67108864 bit (1 << 26) and picks the matching on or
                    // off image. The unicode keyboard branch below passes the same value to
                    // clearSessionFlagOf, which acts only when that bit is already set.
                    toggleSessionFlag((ImageButton) v, 67108864, DrawableIds2.keyboardHelpOn, DrawableIds2.keyboardHelpOff);
                } else if (id == ViewIds.unicodeKeyboardButton) {
                    clearSessionFlagOf(67108864);
                } else if (id == ViewIds.refreshButton) {
                    // Integer.MIN_VALUE is the top bit (0x80000000) of the int mask.
                    toggleSessionFlag((ImageButton) v, Integer.MIN_VALUE, DrawableIds2.refreshOn, DrawableIds2.refreshOff);
                } else if (id == ViewIds.switchDisplayButton) {
                    toggleSessionFlag((ImageButton) v, 1073741824, DrawableIds2.switchDisplayOn, DrawableIds2.switchDisplayOff);
                } else if (id == ViewIds.scanButton) {
                    ToolbarUtil.Companion.startQrCodeScan((ReceiverViewActivity) getActivity(ReceiverViewActivity.this));
                    TapAnalytics.sendToolbarButtonClick("HDX_Session_Scan");
                } else if (id == ViewIds.appListLayout) {
                    scheduleToolbarHideOf(ReceiverViewActivity.this, 0L);
                    ToolbarUtil.Companion.sendCtrlAltDel((ReceiverViewActivity) getActivity(ReceiverViewActivity.this));
                }
            }

            // Runs when the expand arrow is clicked. It refreshes the scroll buttons, and if the
            // app switcher is on and has at least one window, it shows the app-list layout with
            // that count. For example, three windows give the label "3". With zero windows the
            // layout's visibility is left as it was. It then plays the show animation.
            private void updateToolbarState(ImageButton moreOptionsButton, ImageButton gesturesButton, View appContainer,
                    RelativeLayout appListLayout, View v) {
                getSessionUi().updateScrollButtons(moreOptionsButton, gesturesButton, appContainer);
                if (AppSwitcherUtil.isAppSwitcherEnabled) {
                    int appCount = AppSwitcherUtil.INSTANCE.getWindowStore().size();
                    if (appCount > 0) {
                        LogFacade.debug(TAG, "Update app count for app switcher button.");
                        appListLayout.setVisibility(View.VISIBLE);
                        setLabelText(ViewIds.appCountLabel, String.valueOf(appCount));
                    }
                }
                applyToolbarAnimation();
            }

            // The collapse arrow hides the toolbar at once, with no delay.
            private void onBackClick(View v) {
                scheduleToolbarHideOf(ReceiverViewActivity.this, 0L);
            }

            // Shows the toolbar with the "active" arrow image. The show animation's end listener
            // later swaps in the "idle" image. The expand arrow is hidden until the hide animation
            // ends.
            private void applyToolbarAnimation() {
                collapseToolbarView.setImageResource(DrawableIds2.hideArrowActive);
                toolbarLayout.setVisibility(View.VISIBLE);
                expandToolbarView.setVisibility(View.GONE);
                toolbarLayout.startAnimation(ReceiverViewActivity.getShowAnimation(ReceiverViewActivity.this));
            }

            private void setLabelText(int id, String text) {
                ((TextView) rootView.findViewById(id)).setText(text);
            }

            // The fields assigned here (toolbarLayout, the arrow views, both animations,
            // fullscreenButton and possibly keyboardButton) are read by scheduleToolbarHide,
            // applyToolbarAnimation, updateToolbarForConfiguration and hideToolbar in the legacy
            // toolbar mode, so this must run before those do.
            @Override
            public void run() {
                ImageButton moreOptionsButton = (ImageButton) rootView.findViewById(ViewIds.moreOptionsButton);
                ImageButton gesturesButton = createImageButton(ViewIds.gesturesButton, ResourceIds.tooltipGestures);
                ImageButton appSwitcherButton = createOptionalImageButton(ViewIds.appSwitcherButton,
                        ResourceIds.tooltipAppSwitcher, ViewIds.appSwitcherContainer);
                toolbarLayout = (RelativeLayout) rootView.findViewById(ViewIds.toolbarMenuLayout);
                // Shows either the app switcher or the gestures button, depending on whether
                // session-sharing app multi-window is active.
                updateFullscreenButtons(appSwitcherButton, gesturesButton, rootView);

                // When the workspace lock is set, the scan button is shown and also stored as
                // keyboardButton. onActivityResult passes that view on to the session context.
                if (LockState.isLocked()) {
                    ImageButton scanButton = (ImageButton) rootView.findViewById(ViewIds.scanButton);
                    ImageView scanSeparator = (ImageView) rootView.findViewById(ViewIds.scanSeparator);
                    if (scanButton != null) {
                        keyboardButton = scanButton;
                        scanButton.setVisibility(View.VISIBLE);
                        scanButton.setOnClickListener(createClickListener(ViewIds.scanButton));
                    }
                    if (scanSeparator != null) {
                        scanSeparator.setVisibility(View.VISIBLE);
                    }
                }
                if (ReceiverConfigHolder.getSettings().getShowCaptureButtonValue()) {
                    ImageButton extendedKeysButton = createOptionalImageButton(ViewIds.extendedKeysButton,
                            ResourceIds.tooltipExtendedKeys, ViewIds.extendedKeysContainer);
                    // 33554431 equals 0x1ffffff, the same low-bit mask that toggleExtendedKeys
                    // clears. The initial flag value comes from the dump-images setting.
                    updateSessionFlag(extendedKeysButton, 33554431,
                            ReceiverConfigHolder.getSettings().getDumpImagesAtSessionLaunchValue(),
                            DrawableIds2.extendedKeysOn, DrawableIds2.extendedKeysOff);
                }
                if (ReceiverConfigHolder.getSettings().getShowPauseAndStepButtonsValue()) {
                    createOptionalImageButton(ViewIds.keyboardHelpButton, ResourceIds.tooltipKeyboardHelp,
                            ViewIds.keyboardHelpContainer);
                    createOptionalImageButton(ViewIds.unicodeKeyboardButton, ResourceIds.tooltipUnicodeKeyboard,
                            ViewIds.unicodeKeyboardContainer);
                }
                if (ReceiverConfigHolder.getSettings().getShowRgbAndYuvButtonsValue()) {
                    ImageButton refreshButton = createOptionalImageButton(ViewIds.refreshButton,
                            ResourceIds.tooltipRefresh, ViewIds.refreshContainer);
                    // Both buttons start with their "on" images without writing a flag. Their
                    // first click sets the image from the negation of the current flag bit.
                    refreshButton.setImageResource(DrawableIds2.refreshOn);
                    ImageButton switchDisplayButton = createOptionalImageButton(ViewIds.switchDisplayButton,
                            ResourceIds.tooltipSwitchDisplay, ViewIds.switchDisplayContainer);
                    switchDisplayButton.setImageResource(DrawableIds2.switchDisplayOn);
                }

                createImageButton(ViewIds.homeButton, ResourceIds.tooltipHome);
                createImageButton(ViewIds.closeButton, ResourceIds.tooltipClose);
                RelativeLayout appListLayout = createLayoutButton(ViewIds.appListLayout, ResourceIds.tooltipAppList);
                // When fullscreen is unavailable, fullscreenButton stays null and the view is
                // hidden.
                if (ScaleUtils.isFullscreenAvailable()) {
                    fullscreenButton = createImageButton(ViewIds.fullscreenButton, ResourceIds.tooltipFullscreen);
                } else {
                    ReceiverViewUtils.hideViewById(rootView, ViewIds.fullscreenButton);
                }

                expandToolbarView = (ImageView) rootView.findViewById(ViewIds.showToolbarArrow);
                expandToolbarView.setOnClickListener(
                        v -> updateToolbarState(moreOptionsButton, gesturesButton, appContainer, appListLayout, v));

                collapseToolbarView = (ImageView) rootView.findViewById(ViewIds.hideToolbarArrow);
                collapseToolbarView.setOnClickListener(v -> onBackClick(v));

                toolbarHideAnimation = AnimationUtils.loadAnimation(ReceiverViewActivity.this, AnimIds.toolbarHide);
                // The expand arrow is shown only after the hide animation ends, so it appears once
                // the toolbar has slid away rather than over it.
                toolbarHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        expandToolbarView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                toolbarShowAnimation = AnimationUtils.loadAnimation(ReceiverViewActivity.this, AnimIds.toolbarShow);
                // Only when the show animation ends does the collapse arrow go back to its idle
                // image; applyToolbarAnimation set the active image at the start.
                toolbarShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        collapseToolbarView.setImageResource(DrawableIds2.hideArrowIdle);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        };
    }

    static boolean isMobileFriendly(ReceiverViewActivity host) {
        return host.mobileFriendly;
    }

    static KeyboardToggleHandler getFloatingOverlay(ReceiverViewActivity host) {
        return host.floatingOverlay;
    }

    /**
     * Shows a CSI notification.
     *
     * @param notification the notification received from CSI
     */
    private void postCsiNotification(CSINotification notification) {
        ReceiverViewUtils.handleCsiNotification(notification, this);
    }

    static GestureSettingsItem getPendingEvent(ReceiverViewActivity host) {
        return host.pendingEvent;
    }

    /**
     * Shows a CSI notification on the UI thread.
     *
     * @param notification the notification received from CSI
     */
    private void postCsiNotificationOnUi(CSINotification notification) {
        runOnUiThread(() -> postCsiNotification(notification));
    }

    static Handler getMainHandler(ReceiverViewActivity host) {
        return host.mainHandler;
    }

    /**
     * Shows CSI quality data.
     *
     * @param csiReading the quality level received from CSI
     */
    private void showCsiQuality(int csiReading) {
        ReceiverViewUtils.handleCsiUpdate(csiReading, this, qualityChart);
    }

    static int getToolbarHideTokenValue(ReceiverViewActivity host) {
        return host.toolbarHideToken;
    }

    /**
     * Initial value of visibleSupplier: the activity counts as visible until the first pause
     * callback.
     */
    private static Boolean initialVisibleState() {
        return Boolean.TRUE;
    }

    static Animation getToolbarHideAnimation(ReceiverViewActivity host) {
        return host.toolbarHideAnimation;
    }

    /**
     * Hides both draggable buttons and marks the session connected in ToolbarUtil;
     * updateToolbarForConfiguration checks that flag before showing the horizontal button again.
     * The fragment is shown only if one was returned and it is not already added.
     */
    private void onToolbarButtonClicked(View v) {
        horizontalToolbarButton.setVisibility(View.GONE);
        verticalToolbarButton.setVisibility(View.GONE);
        ToolbarUtil.Companion.setSessionConnected(true);
        ToolbarDialogFragment fragment = getToolbarDialog();
        if (fragment != null && !fragment.isAdded()) {
            fragment.show(getSupportFragmentManager(), "ToolbarDialogFragment");
        }
        // Commits the show at once, so isAdded() and getDialog() give the new state to any caller
        // that checks right after.
        getSupportFragmentManager().executePendingTransactions();
    }

    static RelativeLayout getRootLayout(ReceiverViewActivity host) {
        return host.rootLayout;
    }

    private boolean isCurrentActivityResumed() {
        // Reads the TRUE/FALSE value the lifecycle callbacks stored for this activity, and unboxes
        // it into a primitive.
        return getActivityState(activityRef);
    }

    static ContentChangeObserver getContentObserver(ReceiverViewActivity host) {
        return host.contentObserver;
    }

    private static Boolean pausedVisibleState() {
        return Boolean.FALSE;
    }

    static CallScope getActivityResultHandler(ReceiverViewActivity host) {
        return host.activityResultHandler;
    }

    /** Passes an activity result on to the base implementation. */
    private void superActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    static MRVCInitializer getMrvcInitializer(ReceiverViewActivity host) {
        return host.mrvcInitializer;
    }

    private static Boolean resumedVisibleState() {
        return Boolean.TRUE;
    }

    static PermissionDialogController getSessionLauncherOf(ReceiverViewActivity host) {
        return host.sessionLauncher;
    }

    private boolean isMultiWindowActive() {
        return inMultiWindow;
    }

    static Animation getShowAnimation(ReceiverViewActivity host) {
        return host.toolbarShowAnimation;
    }

    /**
     * Registered with TerminationList in onCreate. It disconnects before finishing and always
     * returns 0.
     */
    private int terminateSession() {
        LogFacade.debug(TAG, "Terminatable disconnect session");
        sessionManager.disconnect();
        LogFacade.debug(TAG, "Terminatable finish");
        finish();
        return 0;
    }

    static KeyDispatcher getPendingActions(ReceiverViewActivity host) {
        return host.pendingActions;
    }

    /**
     * Passed as a supplier to initializeSession, so the height is computed when asked. It is 0
     * when the container is missing or not VISIBLE. Before the first layout pass getHeight() is 0,
     * so the measured height is used instead; for example a measured 120 px toolbar reports 120
     * px.
     */
    private int getToolbarHeight() {
        View toolbar = (RelativeLayout) findViewById(ViewIds.toolbarContainer);
        int height;
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            height = toolbar.getHeight();
            if (height == 0 && !toolbar.isLaidOut()) {
                height = toolbar.getMeasuredHeight();
            }
        } else {
            height = 0;
        }
        return height;
    }

    static SessionConnection getSessionInfo(ReceiverViewActivity host) {
        return host.sessionInfo;
    }

    private View inflateLayout(int resId) {
        // A null parent means the inflated root gets no layout params from a container.
        return getWindow().getLayoutInflater().inflate(resId, null);
    }

    static void setFullscreenButton(ReceiverViewActivity host, ImageButton button) {
        host.fullscreenButton = button;
    }

    /**
     * Installed as the auto-enter listener by registerPipListener. It acts only while the floating
     * window is enabled and the activity is neither finishing nor destroyed. It sets a 16:9 ratio
     * with auto-enter matching isActive. A failure is logged, not thrown.
     */
    private void updatePipParams(boolean isActive) {
        if (GuiSessionGate.CONTROLLER.isFloatingWindowEnabled() && !isFinishing() && !isDestroyed()) {
            try {
                LogFacade.debug(TAG, "Set floating Window auto enter enabled");
                setPictureInPictureParams(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9))
                        .setAutoEnterEnabled(isActive).build());
            } catch (Exception e) {
                LogFacade.logErrorFeature(TAG, "FloatingWindow", "Failed to set PiP params: " + e.getMessage());
            }
        }
    }

    static void setFloatingOverlay(ReceiverViewActivity host, KeyboardToggleHandler overlay) {
        host.floatingOverlay = overlay;
    }

    private void updateFloatingOverlay(boolean fullscreenMode) {
        KeyboardToggleHandler overlay = floatingOverlay;
        if (overlay != null) {
            overlay.setButtonHidden(fullscreenMode);
        }
    }

    static void setToolbarHideToken(ReceiverViewActivity host, int token) {
        host.toolbarHideToken = token;
    }

    private void cancelPendingFocus() {
        sessionUiController.hideKeyboardIfShown();
    }

    static void setToolbarHideAnimation(ReceiverViewActivity host, Animation toolbarHideAnimation) {
        host.toolbarHideAnimation = toolbarHideAnimation;
    }

    /**
     * Given to the resizing dialog as its callback; it clears the MainWindow resizing flag on the
     * controller singleton.
     */
    private static void resetMainWindowResizing() {
        SessionUiController.getInstance().setResizing(ResizingType.MainWindow.name(), false);
    }

    static void setRootLayout(ReceiverViewActivity host, RelativeLayout layout) {
        host.rootLayout = layout;
    }

    /**
     * Runs on mainHandler via onResizeStarted. For the two extended-screen resizing types the soft
     * keyboard is dismissed first, then the resizing dialog is shown.
     */
    private void onResizingStarted() {
        LogFacade.logInfoFeature(TAG, "SessionUiUpdate", "Resizing - visual effect started");
        if (SessionUiController.getInstance().getResizingType() == ResizingType.ExtendedScreenHost
                || SessionUiController.getInstance().getResizingType() == ResizingType.ExtendedScreen) {
            sessionUiController.dismissKeyboard();
        }
        resizingDialogManager.showDialog(() -> resetMainWindowResizing());
    }

    static void setContentObserver(ReceiverViewActivity host, ContentChangeObserver observer) {
        host.contentObserver = observer;
    }

    /**
     * Runs 500 ms after onResizeMessage. The content view is invalidated for every type except
     * MainWindowFullscreenH264, then the resizing dialog is dismissed.
     */
    private void onResizingStopped(String resizingType) {
        LogFacade.logInfoFeature(TAG, "SessionUiUpdate", "Resizing - visual effect stopped");
        if (!resizingType.equals(ResizingType.MainWindowFullscreenH264.name())) {
            sessionUiController.contentView.invalidate();
        }
        resizingDialogManager.dismiss();
    }

    static void setKeyboardButton(ReceiverViewActivity host, ImageButton button) {
        host.keyboardButton = button;
    }

    /**
     * Given to setFullscreen as the back handler. It returns true, meaning back was consumed, only
     * when it left fullscreen.
     */
    private boolean handleBackInFullscreen() {
        return exitFullscreen();
    }

    static void setShowAnimation(ReceiverViewActivity host, Animation toolbarShowAnimation) {
        host.toolbarShowAnimation = toolbarShowAnimation;
    }

    /**
     * Sets the view's margins from the system bars plus display cutout. The bottom margin is the
     * larger of the bar and the IME bottom: a 48 px navigation bar under an 800 px keyboard gives
     * 800, which keeps content above the keyboard. The cast requires MarginLayoutParams. Returning
     * CONSUMED stops child views from receiving the same insets.
     */
    private static WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.leftMargin = systemBars.left;
        mlp.topMargin = systemBars.top;
        mlp.rightMargin = systemBars.right;
        mlp.bottomMargin = Math.max(systemBars.bottom, ime.bottom);
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    static ViewportRenderer getSessionFlagsOf(ReceiverViewActivity host) {
        return host.getSessionFlags();
    }

    static CursorPositionListener getSessionStateOf(ReceiverViewActivity host) {
        return host.getSessionStateFlags();
    }

    /**
     * Only the device size goes into the saved state; updateDeviceSize in onCreate gets the same
     * bundle back.
     */
    private void saveSessionState(Bundle outState) {
        ReceiverViewUtils.saveDeviceSize(outState);
    }

    static Runnable createToolbarRunnable(ReceiverViewActivity host, View rootView, View appContainer,
            Transformer2 createOnLongClickListener, SizeAwareSoftKeyboard softKeyboard) {
        return host.createToolbarClickRunnable(rootView, appContainer, createOnLongClickListener, softKeyboard);
    }

    /**
     * Each runnable takes the next token at construction. For example, a 3000 ms hide takes token
     * 5, and a later 0 ms hide takes 6 and runs at once; when the first fires, 5 ≠ 6 and it does
     * nothing. A delay of 0 runs synchronously on the caller's thread rather than posting.
     */
    private void scheduleToolbarHide(long delayMs) {
        Runnable runnable = new Runnable() {
            // Only the most recently scheduled hide request is executed.
            private final int token;

            {
                int next = getToolbarHideTokenValue(ReceiverViewActivity.this) + 1;
                setToolbarHideToken(ReceiverViewActivity.this, next);
                token = next;
            }

            @Override
            public void run() {
                if (token == getToolbarHideTokenValue(ReceiverViewActivity.this)) {
                    View toolbarView = toolbarLayout;
                    if (toolbarView != null) {
                        // Sets GONE before starting the hide animation; the animation's end
                        // listener then reveals the expand arrow.
                        toolbarView.setVisibility(View.GONE);
                        toolbarLayout.startAnimation(getToolbarHideAnimation(ReceiverViewActivity.this));
                    }
                }
            }
        };
        if (delayMs == 0L) {
            runnable.run();
        } else {
            mainHandler.postDelayed(runnable, delayMs);
        }
    }

    static void scheduleToolbarHideOf(ReceiverViewActivity host, long delayMillis) {
        host.scheduleToolbarHide(delayMillis);
    }

    static void updateWorkspaceHubStateOf(ReceiverViewActivity host, Profile profile) {
        host.updateWorkspaceHubState(profile);
    }

    /**
     * Only MarginLayoutParams are changed; other layout param types are left as they are.
     */
    static void clearMargins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
            mlp.leftMargin = 0;
            mlp.topMargin = 0;
            mlp.rightMargin = 0;
            mlp.bottomMargin = 0;
            view.setLayoutParams(mlp);
        }
    }

    /**
     * Returns IDLE_KEYBOARD only when both inputs are null. Otherwise the two are merged, wrapped
     * so calls go through mainHandler, wrapped in KeyboardCursorHandler with the viewport, target
     * and state, and given the external listener. Each layer has its own logger prefix, so log
     * lines show which wrapper they passed through.
     */
    public static SizeAwareSoftKeyboard createSoftKeyboard(SizeAwareSoftKeyboard primary, SizeAwareSoftKeyboard secondary,
            Handler mainHandler, ViewportRenderer flags, ViewportController state, View target,
            ISoftKeyboard.StateListener externalListener) {
        if (primary == null && secondary == null) {
            return SizeAwareSoftKeyboard.IDLE_KEYBOARD;
        }
        SizeAwareSoftKeyboard chained = SizeAwareSoftKeyboard.KeyboardFactory.withLogging(
                SizeAwareSoftKeyboard.KeyboardFactory.createMainThreadKeyboard(mainHandler,
                        SizeAwareSoftKeyboard.KeyboardFactory.withLogging(SizeAwareSoftKeyboard.KeyboardFactory.merge(primary, secondary),
                                LogHelper.createLogger(4, 262144L, "ChainWrapper."))),
                LogHelper.createLogger(4, 262144L, "OneByOneWrapper."));
        return SizeAwareSoftKeyboard.KeyboardFactory.withLogging(
                SizeAwareSoftKeyboard.KeyboardFactory.withListener(new KeyboardCursorHandler(chained, flags, target, state),
                        externalListener),
                LogHelper.createLogger(4, 262144L, "SoftKeyboard."));
    }

    /**
     * Only reorders the arguments into the SessionViewBuilder constructor. The builder is applied
     * later with the tablet flag to produce the root view.
     */
    private Transformer2 createUiFactory(boolean originalLayout, boolean isUnikey, Bitmap bitmap, ViewFinder inflateProvider,
            Profile profile, SessionUiConnector2 sessionUiConnector2, InputSinkHost inputSinkHost,
            SessionStatus sessionStatus, FrameStatsView frameStatsView) {
        return new SessionViewBuilder(this, sessionUiConnector2, inflateProvider, sessionStatus, profile, isUnikey, bitmap,
                frameStatsView, inputSinkHost, originalLayout);
    }

    /**
     * Broadcasts the sign-out request before disconnecting the session.
     */
    public void signOutStore() {
        sendBroadcast(new Intent("signOutStore"));
        sessionManager.disconnect();
    }

    /**
     * In the Samsung desktop mode with a multi-window launch, the task is only moved back and the
     * session stays connected. Otherwise, with the profile's ask-before-exiting key on, the
     * disconnect prompt is shown; without it the activity finishes. A null session gives a null
     * profile, so the default false applies and the activity finishes.
     */
    void onBackNavigation() {
        if (getIntent().getBooleanExtra("isMultiWindow", false)
                && PlatformUtils.isSemDesktopMode(getResources().getConfiguration())) {
            moveTaskToBack(true);
            TapAnalytics.hideSeparatedSessionWindow();
            return;
        }
        IcaSessionManager session = getSession();
        if (Profile.ProfileValues.getBoolean2(session != null ? session.getWindowContextInstance().getProfile() : null,
                ICAProfile.askBeforeExitingKey, false)) {
            disconnectFromServer(false);
        } else {
            finishSessionActivity(false);
        }
    }

    /**
     * Absent extras leave ReconnectionCoordinator unchanged, and the suppress flag is only ever
     * set to true here, never cleared.
     */
    public void handleLaunchIntent(Intent intent) {
        String launchSource = intent.getStringExtra("LaunchSource");
        if (launchSource != null) {
            ReconnectionCoordinator.INSTANCE.setLaunchSource(launchSource);
        }
        boolean autoIcaLaunch = intent.getBooleanExtra("AutoICALaunch", false);
        if (autoIcaLaunch) {
            ReconnectionCoordinator.INSTANCE.setSuppressReconnect(autoIcaLaunch);
        }
    }

    /**
     * The terminate event is sent only when confirmation was asked and the feature flag, which
     * defaults to true, is on. The disconnect happens in every case.
     */
    void finishSession(boolean askForConfirmation) {
        if (askForConfirmation
                && FeatureFlags.getInstance().getBoolean(getString(ResourceIds.sessionTerminateFlagKey), Boolean.TRUE)) {
            CasEventUtil.sendSessionTerminate(this);
        }
        sessionManager.disconnect();
    }

    void registerDisconnectAction(KeyDispatcher actions) {
        // Pending back-key actions hide the soft keyboard, if it is shown, through the session
        // context.
        actions.setListener(() -> cancelPendingFocus());
    }

    /**
     * Returns true only when a dialog was showing and got dismissed. A freshly created fragment
     * from getToolbarDialog has no dialog yet, so it returns false.
     */
    boolean dismissToolbarDialog() {
        DialogFragment toolbarDialogFragment = getToolbarDialog();
        if (toolbarDialogFragment != null && toolbarDialogFragment.getDialog() != null) {
            toolbarDialogFragment.getDialog().dismiss();
            return true;
        }
        return false;
    }

    /**
     * Both buttons must be found and wrapped before updateToolbarButtons, which reads both. The
     * notch handler is subscribed here and unsubscribed in onDestroy.
     */
    void setupToolbarButtons(RelativeLayout rootView) {
        verticalToolbarButton = (AppCompatImageButton) rootView.findViewById(ViewIds.verticalToolbarButton);
        setupDraggableButton(verticalToolbarButton, DraggableWrapper.Mode.VERTICAL);
        horizontalToolbarButton = (AppCompatImageButton) rootView.findViewById(ViewIds.horizontalToolbarButton);
        setupDraggableButton(horizontalToolbarButton, DraggableWrapper.Mode.HORIZONTAL);
        updateToolbarButtons();

        toolbarController = new ToolbarNotchHandler(horizontalToolbarButton, verticalToolbarButton);
        toolbarController.subscribe();
    }

    /**
     * Runs only with the new toolbar, CSI enabled, and neither DeX nor Samsung desktop mode. CSI
     * readings then reach showCsiQuality and notifications reach the UI thread through
     * postCsiNotificationOnUi. In every other case it only logs.
     */
    public void setupCsiQualityChart() {
        if (newToolbarEnabled) {
            CsiUtil.Companion csi = CsiUtil.Companion;
            if (csi.isCsiEnabledState() && !TwiWindowManager.getIsDexModeEnabled()
                    && !PlatformUtils.isSemDesktopMode(getResources().getConfiguration())) {
                // this enables the CSI quality chart to update during the session
                qualityChart = new NetworkDataPoller();
                csi.setSessionListener(csiReading -> showCsiQuality(csiReading));
                SessionConnectionStrength.Companion.setCallback(new CSINotificationCallback() {
                    @Override
                    public void onNotificationReceived(CSINotification notification) {
                        postCsiNotificationOnUi(notification);
                    }
                });
                return;
            }
        }
        LogFacade.logInfoFeature(TAG, "CSI",
                "CSI-related features are skipped as the new toolbar feature or CSI feature is not enabled.");
    }

    /**
     * Clicks on a wrapped button go to toolbarClickListener, which opens the toolbar dialog.
     */
    void setupDraggableButton(AppCompatImageButton draggableToolbarButton, DraggableWrapper.Mode direction) {
        DraggableWrapper wrapper = new DraggableWrapper(draggableToolbarButton, toolbarClickListener, direction);
        wrapper.enableDrag();
        ToolbarUtil.Companion.applyDraggableLayout(draggableToolbarButton, direction);
    }

    /**
     * With the new toolbar, the horizontal button comes back only in landscape and only while
     * ToolbarUtil's connected flag is false. With the legacy toolbar, the expand arrow is always
     * shown again.
     */
    void updateToolbarForConfiguration(Configuration newConfig) {
        if (newToolbarEnabled) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && !ToolbarUtil.Companion.isSessionConnected()) {
                horizontalToolbarButton.setVisibility(View.VISIBLE);
            }
        } else {
            expandToolbarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called with btn1 = app switcher and btn2 = gestures. Without session-sharing multi-window,
     * gestures and their container are hidden and the app switcher is shown. With it, the app
     * switcher and its container are hidden and gestures keep the visibility they already had.
     */
    public void updateFullscreenButtons(ImageButton btn1, ImageButton btn2, View view) {
        if (!TwiWindowManager.isSessionSharingAppMultiWindowActive()) {
            btn2.setVisibility(View.GONE);
            ReceiverViewUtils.hideViewById(view, ViewIds.gesturesContainer);
            btn1.setVisibility(View.VISIBLE);
        } else {
            btn1.setVisibility(View.GONE);
            ReceiverViewUtils.hideViewById(view, ViewIds.appSwitcherContainer);
        }
    }

    /**
     * Landscape or tablet shows the horizontal button; other devices show the vertical one. The
     * shown button gets its draggable layout reapplied.
     */
    void updateToolbarButtons() {
        if (ToolbarUtil.Companion.isLandscapeOrTablet()) {
            horizontalToolbarButton.setVisibility(View.VISIBLE);
            horizontalToolbarButton.requestLayout();
            ToolbarUtil.Companion.applyDraggableLayout(horizontalToolbarButton, DraggableWrapper.Mode.HORIZONTAL);
            verticalToolbarButton.setVisibility(View.GONE);
        } else {
            horizontalToolbarButton.setVisibility(View.GONE);
            verticalToolbarButton.setVisibility(View.VISIBLE);
            ToolbarUtil.Companion.applyDraggableLayout(verticalToolbarButton, DraggableWrapper.Mode.VERTICAL);
        }
    }

    /**
     * Does not enter picture-in-picture itself. It registers the finish receiver as not exported,
     * so only broadcasts from this app reach it, and it creates a controller whose enterPip calls
     * enterPictureInPictureMode. It returns false when isPipPermitted fails.
     */
    public boolean enterPipIfSupported() {
        if (isPipPermitted()) {
            registerReceiver(pipFinishReceiver, new IntentFilter("finish_pip_activity"), RECEIVER_NOT_EXPORTED);
            pipController = new PipControllerStub(getBaseContext()) {
                @Override
                public void enterPip(PictureInPictureParams pictureInPictureParams) {
                    enterPictureInPictureMode(pictureInPictureParams);
                }

                @Override
                public void release() {
                    super.release();
                }
            };
            return true;
        }
        return false;
    }

    void toggleSessionFlag(ImageButton imageView, int bitMaskValue, int imageEnable, int imageDisable) {
        // The new value is the negation of the current bit. updateSessionFlag then sets the image,
        // writes the bit and re-renders.
        updateSessionFlag(imageView, bitMaskValue, !getSessionFlags().isSet(bitMaskValue), imageEnable, imageDisable);
    }

    public boolean exitFullscreen() {
        if (fullscreenMode) {
            toggleFullscreen();
            return true;
        }
        return false;
    }

    /**
     * Flips fullscreenMode and hides the toolbar at once. With the legacy toolbar and a fullscreen
     * button it swaps the button image; in every other case it reports the state to ToolbarEvents.
     * The floating overlay is updated 500 ms later through mainHandler.
     */
    void toggleFullscreen() {
        this.fullscreenMode = !this.fullscreenMode;
        scheduleToolbarHide(0L);

        if (!newToolbarEnabled && fullscreenButton != null) {
            if (fullscreenMode) {
                fullscreenButton.setImageResource(DrawableIds2.fullscreenExit);
            } else {
                fullscreenButton.setImageResource(DrawableIds2.fullscreenEnter);
            }
        } else {
            ToolbarEvents.Companion.getInstance().setState(ResourceIds.tooltipFullscreen, fullscreenMode);
        }

        postFullscreenUpdate(fullscreenMode, 500L);
        // Registers handleBackInFullscreen, so a back press in fullscreen leaves fullscreen
        // instead of navigating.
        getSessionUi().setFullscreen(fullscreenMode, () -> handleBackInFullscreen());

        // Track fullscreen event
        TapAnalytics.sendExtendButtonClick();
        ToolbarUtil.Companion.trackEvent("Fullscreen");
        // Copies the new mode, so after entering fullscreen the next onUserLeaveHint skips the
        // picture-in-picture attempt.
        pipRequested = fullscreenMode;
    }

    public BiometricAuthController getToolbarAutoHider() {
        return toolbarAutoHider;
    }

    void toggleExtendedKeys(ImageButton kb) {
        // The cycling branch runs only when all six dump settings are null; if any is set, the
        // single 33554432 bit (1 << 25) is toggled with images instead.
        if (ReceiverConfigHolder.getSettings().getDumpH264NalusValue() == null
                && ReceiverConfigHolder.getSettings().getDumpH264YuvValue() == null
                && ReceiverConfigHolder.getSettings().getDumpH264BgraValue() == null
                && ReceiverConfigHolder.getSettings().getDumpLvbValue() == null
                && ReceiverConfigHolder.getSettings().getDumpTwBitmapsValue() == null
                && ReceiverConfigHolder.getSettings().getDumpTwBitmapsCompressedValue() == null) {
            // Without custom key sets, cycle to the next key set combination.
            int oldCombo = getSessionFlags().getAsInt() & 0x1ffffff;
            // oldCombo holds the low 25 bits (0x1ffffff = 33554431). That mask is cleared, then
            // oldCombo + 1 is passed as the bits to set; for example, low bits 5 become 6. When
            // oldCombo is 0x1ffffff, the sum is 33554432.
            getSessionFlags().updateFlags(33554431, false);
            getSessionFlags().updateFlags(oldCombo + 1, true);
            return;
        }
        toggleSessionFlag(kb, 33554432, DrawableIds2.extendedKeysOn, DrawableIds2.extendedKeysOff);
    }

    IcaSessionManager getSession() {
        // Can be null; several callers check for that before using the session.
        return sessionManager.getSession();
    }

    public PermissionDialogController getSessionLauncher() {
        return sessionLauncher;
    }

    public SessionUiConnector2 getSessionUi() {
        return sessionManager.getSessionUi();
    }

    public SessionContext getSessionContext() {
        return sessionUiController;
    }

    public SessionUiController getSessionController() {
        return sessionManager;
    }

    public SessionContext getSessionUiController() {
        return sessionUiController;
    }

    public ToolbarDialogFragment getToolbarDialog() {
        // Looks up the fragment by the same tag that onToolbarButtonClicked shows it under. If
        // none is found and a session exists, a new unattached instance is returned for that
        // session id. With no fragment and no session the result is null.
        ToolbarDialogFragment fragment =
                (ToolbarDialogFragment) getSupportFragmentManager().findFragmentByTag("ToolbarDialogFragment");
        return fragment == null && getSession() != null
                ? ToolbarDialogFragment.newInstance(getSession().getWindowContextInstance().getSessionId())
                : fragment;
    }

    /**
     * With the new toolbar, both draggable buttons are hidden and any open toolbar dialog is
     * dismissed. With the legacy toolbar, only the expand arrow is hidden.
     */
    void hideToolbar() {
        if (newToolbarEnabled) {
            horizontalToolbarButton.setVisibility(View.GONE);
            verticalToolbarButton.setVisibility(View.GONE);
            Dialog dialog = getToolbarDialog().getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        } else {
            expandToolbarView.setVisibility(View.GONE);
        }
    }

    /**
     * All five conditions must hold: the feature flag (default false), a cloud store launch,
     * device support, not Samsung desktop mode (checked on a copy of the configuration) and not a
     * Zebra device.
     */
    boolean isPipPermitted() {
        return FeatureFlags.getInstance().getBoolean(getResources().getString(ResourceIds.pipModeFlagKey), Boolean.FALSE)
                && getIntent().getBooleanExtra("IsCloudStore", false)
                && PipController.INSTANCE.isPipSupported(this)
                && !PlatformUtils.isSemDesktopMode(new Configuration(getResources().getConfiguration()))
                && !DeviceEdgeCase.isZebraDevice();
    }

    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public USBMonitor getUSBMonitor() {
        // Needs a live session; the monitor is read directly from the webcam player's field.
        return getSession().getStackInstance().getMultimediaDriver().getWebcamPlayer().mExternalCameraMonitor;
    }

    /**
     * Show notification of start of resizing
     */
    @Override
    public void onResizeStarted() {
        // Posts the work so the keyboard and dialog changes run on mainHandler's thread rather
        // than the caller's.
        mainHandler.post(() -> onResizingStarted());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Called when an Activity is destroyed.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the entry for any destroyed activity, so the map does not keep it alive.
        activityStates.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // These callbacks are application-wide, so any activity pausing marks the session display
        // as not visible and swaps visibleSupplier, not only this one.
        if (activityStates.keySet().contains(activity)) {
            activityStates.put(activity, Boolean.FALSE);
        }
        if (getSession() != null && getSession().getDisplayInstance() != null) {
            getSession().getDisplayInstance().setActivityVisible(false);
        }
        this.visibleSupplier = () -> pausedVisibleState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Routing order: codes claimed by ActivityForResultInterface go there first, then the
        // fixed codes 2000, 5000, 6000 and 10000, then the session context, and last the FIDO2 or
        // BriroTia handlers.
        if (ActivityForResultInterface.isHandledRequest(requestCode)) {
            ActivityForResultInterface.dispatchResult(requestCode, resultCode, intent, activityRef,
                    this.activityResultHandler, this.getSession().getWindowContextInstance());
        } else if (requestCode == 2000) {
            this.sessionLauncher.onStoreAccessChanged();
        } else if (requestCode == 5000 && intent != null) {
            // A missing key extra defaults to 0.
            ModifierKeys.updateVisibility(this.findViewById(ViewIds.extendedKeyboardView),
                    intent.getLongExtra("IntentKeyExtendedKeyboardKeys", 0L));
        } else if (requestCode == 6000 && intent != null) {
            // Immersive mode is turned on when the session context reports the keyboard absent for
            // the current configuration.
            final boolean imEnabled = this.sessionUiController.isKeyboardAbsent(
                    this.activityRef.getResources().getConfiguration());
            this.sessionUiController.getImmersiveController().setImmersive(imEnabled);
        } else if (requestCode == 10000 && intent != null) {
            // 10 is passed as the profile key argument together with ICAProfile.sessionResolutionKey,
            // and 1 is the fallback. If the result intent has no "ModifiedDisplaySettings" extra,
            // the previous value is kept.
            final int previousOrientation = Profile.ProfileValues.getInt(getSession().getProfile(),
                    ICAProfile.sessionResolutionKey, 10, 1);
            // If the extra is missing, the value read from the profile is reused, so
            // onDisplaySettingsUpdated sees no change.
            final int newOrientation = intent.getIntExtra("ModifiedDisplaySettings", previousOrientation);
            getSessionUi().onDisplaySettingsUpdated(this.getResources().getConfiguration().orientation,
                    getSession().getProfile(), newOrientation);
        } else {
            // The session context gets the first chance at any other request code. The lambda lets
            // it pass the result on to the base implementation. Only unhandled codes reach the
            // FIDO2 and BriroTia routing.
            if (this.sessionUiController.onSessionEvent(requestCode, resultCode, intent, this, this.mainHandler,
                    this.inputView, this.keyboardButton, () -> superActivityResult(requestCode, resultCode, intent))) {
                return;
            }
            // Only codes that decode to neither the FIDO2 register nor the auth request reach
            // BriroTia, and only if its code set contains them; any other code is dropped without
            // handling.
            if (Fido2Util.getRequestCodeFromCombinedString(requestCode) != Fido2Constants.RegisterRequestCode
                    && Fido2Util.getRequestCodeFromCombinedString(requestCode) != Fido2Constants.AuthRequestCode) {
                BriroTia.BriroTiaCompanion requestBriroTia = BriroTia.BriroTiaCompanion;
                if (requestBriroTia.getCodes().contains(requestCode)) {
                    requestBriroTia.getBriroTiaInstance().onActivityResult(requestCode, resultCode, intent, this);
                }
            } else {
                // The combined request code carries both the FIDO2 request type and a transaction
                // id, which is pulled out here and passed to the handler.
                Fido2Util.handleFidoResult(intent, requestCode, Fido2Util.getTransactionIdFromCombinedString(requestCode),
                        getSession().getWindowContextInstance().getStatus(), LifecycleOwnerKt.getLifecycleScope(this));
            }
        }
    }

    /**
     * Called when an Activity (even this one) is resumed.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // As with pause, any activity resuming marks the display visible, and only tracked
        // activities get their entry set to TRUE.
        if (activityStates.keySet().contains(activity)) {
            activityStates.put(activity, Boolean.TRUE);
        }
        if (getSession() != null && getSession().getDisplayInstance() != null) {
            getSession().getDisplayInstance().setActivityVisible(true);
        }
        this.visibleSupplier = () -> resumedVisibleState();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * This is called when the configuration has changed
     *
     * @param newConfiguration The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // Logs the configuration before the base call, then lets the session context compare it
        // with the previous one; each flag in the result triggers its own step.
        LogHelper.info(32768L, "ReceiverViewActivity.onConfigurationChanged() - new Configuration: ");
        ReceiverViewUtils.logConfiguration(newConfiguration, this);
        super.onConfigurationChanged(newConfiguration);

        floatingWindowEnabled = GuiSessionGate.CONTROLLER.isFloatingWindowEnabled();
        ConfigurationChangedResult configureResult = sessionUiController.handleConfigChange(newConfiguration);
        // A DeX mode change resets the session size calculator and leaves fullscreen, since
        // toggleFullscreen runs only when fullscreenMode is true.
        if (configureResult.isDexModeChanged()) {
            if (getSessionUi().getSessionSizeCalculator() != null) {
                getSessionUi().getSessionSizeCalculator().reset();
            }
            if (fullscreenMode) {
                toggleFullscreen();
            }
        }
        if (configureResult.isKeyboardStateChanged()) {
            sessionUiController.onConfigurationChanged(this, newConfiguration);
            // After a keyboard state change the root layout's inset margins are reapplied for the
            // current immersive state.
            applyWindowInsets(rootLayout, sessionUiController.getImmersiveController().isImmersive());
        }
        if (configureResult.isLayoutChanged()) {
            LogFacade.debug(TAG, "onConfigurationChanged: layout changed");
            // The orientation and display-settings events are sent only when updateRotation
            // reports an actual rotation change.
            if (layoutChangeHelper.updateRotation(this)) {
                mrvcInitializer.sendEventOrientationChanged();
                mrvcInitializer.sendEventDisplaySettingsChanged();
            }
        }
        if (configureResult.isDensityDpiChanged()) {
            // Major layout change: rebuild the view hierarchy.
            setContentView((View) layoutFactory.apply(Boolean.valueOf(PlatformUtils.isTablet(this))));
            // The density change is reported after the view is rebuilt, together with whether DeX
            // mode also changed.
            getSessionUi().onDisplayDensityChanged(configureResult.isDexModeChanged());
        }
        sessionUiController.initDexHelper(this, newConfiguration);
        // Outside picture-in-picture with the new toolbar, the buttons are re-laid for the new
        // orientation. A showing toolbar dialog is dismissed and, if its fragment is not added but
        // still holds a dialog, shown again.
        if (!isInPictureInPictureMode() && newToolbarEnabled) {
            updateToolbarButtons();
            ToolbarDialogFragment prevFragment = getToolbarDialog();
            if (dismissToolbarDialog() && !prevFragment.isAdded() && prevFragment.getDialog() != null) {
                prevFragment.getDialog().show();
            }
        }
        sessionUiController.applyFabStyle(getResources());
    }

    /**
     * Start-up processing for the ReceiverViewActivity: creates the user interface, extracts
     * startup parameters from the launching Intent and configures the ICA session accordingly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogFacade.beginStep(STARTUP_ITEM_TAG, "ReceiverViewActivity.onCreate");
        TapAnalytics.resetSessionId();
        // The store type and readiness are recorded once per process, from the first intent that
        // reaches this point while they are unset.
        if (DeviceType.getCloud() == null) {
            DeviceType.setStoreType(getIntent().getBooleanExtra("IsCloudStore", false));
        }
        if (DeviceType.getReady() == null) {
            DeviceType.setReady(getIntent().getBooleanExtra("CalraNiaFFStatus", false));
        }
        SessionActivityRegistry.Companion.register(this);
        // The multi-window state is handed over as a supplier, so the controller reads the current
        // inMultiWindow value each time it asks.
        sessionManager.attachView(this, () -> isMultiWindowActive());
        FinishRequestState.reset();

        Intent intent = getIntent();
        final String bookmarkId = intent.getStringExtra("ResourceId");
        final String storeId = intent.getStringExtra("StoreId");
        // Current session metadata is set only when both the resource id and the store id are
        // present.
        if (bookmarkId != null && storeId != null) {
            CurrentSession.INSTANCE.setCurrent(new SessionMetadata(bookmarkId, storeId));
        }
        handleLaunchIntent(intent);
        SelveVio.processIntent(intent);

        // initSession returns the connection that later code keeps in sessionInfo, and attachView
        // must already have run.
        SessionConnection connection = sessionUiController.initSession(this, intent, sessionManager);
        sessionInfo = connection;
        if (connection != null) {
            InputSettings.apply(connection.getNonUiServiceSettings());
        }
        sessionUiController.onActivityResumed(this, getResources().getConfiguration());
        sessionManager.setOrientationListener(this);
        // activityResultHandler is set here because OrientationListener, created further down, and
        // onActivityResult both need it.
        activityResultHandler = sessionManager.registerMrvcHost(mrvcInitializer, this);

        // Registration for application-wide callbacks is immediately followed by
        // registerActivityState, so this activity's own resume is recorded under activityRef.
        getApplication().registerActivityLifecycleCallbacks(this);
        registerActivityState(this);
        LifecycleHelper.register(this);
        ActivityHolder.getInstance().setActivity(this);
        sessionManager.setForegroundActivity(this);

        inMultiWindow = isInMultiWindowMode();
        SessionInfo2.getInstance().setFullScreen(!inMultiWindow);
        SessionStatus smallOverlayStatus = StatsOverlayFactory.createTwStatsOverlay(this);
        FrameStatsView openGlOverlay = StatsOverlayFactory.createOpenGlStatsOverlay(this);
        sessionManager.attachUi(smallOverlayStatus, openGlOverlay);

        // The same handler instance is later removed from TerminationList in onDestroy.
        terminateHandler = () -> terminateSession();
        TerminationList.getInstance().addHandler(terminateHandler);
        StartupHelper.launchInBackground(this);

        // Wait for a debugger to attach when requested by the settings.
        if (ReceiverConfigHolder.getSettings().getWaitForDebuggerValue()) {
            LogFacade.warn(TAG, "Waiting for debugger...");
            Debug.waitForDebugger();
        }

        // applyWindowFlags returns the layout choice that is passed into the view builder as
        // originalLayout.
        final boolean originalLayout = WindowFlagHelper.applyWindowFlags(getWindow(), ReceiverConfigHolder.getSettings());
        LogHelper.initializeLogging("HDXSDK", "ReceiverViewActivity", ReceiverConfigHolder.getSettings());
        ErrorReporter.setAssertionsEnabled(ReceiverConfigHolder.getSettings().getPanicOnNonFatalErrorValue());

        // The session must exist from here on; its profile drives the session start, app
        // protection, the floating window flag, orientation, immersive mode and the title.
        Profile vdh = getSession().getWindowContextInstance().getProfile();
        SessionInfo2.getInstance().setSslProxyHost(vdh);
        sessionUiController.startSession(this, vdh, intent, sessionManager);
        sessionUiController.setupAppProtection(this, vdh, sessionManager);

        // Read before setupCsiQualityChart, which does nothing unless the new toolbar is on.
        newToolbarEnabled = ToolbarUtil.Companion.isNewToolbarEnabled();
        setupCsiQualityChart();
        GuiSessionGate.Controller floatingWindowController = GuiSessionGate.CONTROLLER;
        // The floating window flag comes from the profile, default false, and the cached field is
        // copied from the controller after it is set.
        floatingWindowController.setFloatingWindowEnabled(
                Profile.ProfileValues.getBoolean2(vdh, ICAProfile.floatingWindowKey, false));
        floatingWindowEnabled = floatingWindowController.isFloatingWindowEnabled();
        StartupManager.INSTANCE.register(this);
        SessionInfo2.getInstance().setEnhancedToolbar(newToolbarEnabled);
        getWindow().setFormat(1); // PixelFormat.RGBA_8888
        sessionManager.startWorker();
        ScaleUtils.init(this);
        ReceiverViewUtils.updateDeviceSize(this, savedInstanceState);

        final boolean isUnikey = intent.getBooleanExtra("IntentKeyUnikey", false);
        // Check whether the session is initiated from a mobile friendly store.
        mobileFriendly = intent.getBooleanExtra("MobileFriendly", intent.getBooleanExtra("MobileFriendlyKey", false));
        // Sync mobile friendly UI - Scale to fit(false) / Fit to screen(true).
        getSession().getWindowContextInstance().setMobileFriendly(mobileFriendly);
        // The session UI is told the activity was created only after the mobile-friendly flag has
        // been pushed to the window context.
        getSessionUi().onActivityCreated(this, getResources().getConfiguration());

        if (LogHelper.shouldLog(4, 32768L)) {
            LogHelper.info(32768L,
                    mobileFriendly ? "ReceiverViewActivity.onCreate() - mobile friendly so setFitScreen(true)"
                            : "ReceiverViewActivity.onCreate() - not mobile friendly so use profile FIT_TO_SCREEN");
        }

        Bitmap appIcon = ReceiverViewUtils.getAppIconFromIntent(intent);

        DeviceId.getInstance().init(getApplicationContext());
        LogFacade.logInfoFeature(TAG, "SessionUiUpdate",
                "The Client Name of this Android device is: " + DeviceId.getInstance().getClientName());
        sessionUiController.initImmersiveController(this);

        // The toolbar height is passed as a supplier, so the session reads it later rather than
        // the 0 it would have before the content view exists.
        getSessionUi().initializeSession(vdh, getWindowManager(), getSessionUi().getCanvasSize(), sessionUiController, this,
                () -> getToolbarHeight(), mainHandler, (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE),
                (DisplayManager) getSystemService(Context.DISPLAY_SERVICE));

        InputSinkHost sinkBox = new InputSinkHost();
        // The layout inflater lambda and the overlays created earlier go into the factory;
        // applying it below sets the content view.
        layoutFactory = createUiFactory(originalLayout, isUnikey, appIcon, layoutId -> inflateLayout(layoutId), vdh,
                getSessionUi(), sinkBox, smallOverlayStatus, openGlOverlay);

        LogFacade.beginStep(STARTUP_ITEM_TAG, "CreateUIFactory");
        setContentView((View) layoutFactory.apply(Boolean.valueOf(PlatformUtils.isTablet(this))));
        LogFacade.endStep(STARTUP_ITEM_TAG, "CreateUIFactory");

        // Orientation mode comes from the profile's screen orientation key, with 0 as the
        // fallback.
        ReceiverViewUtils.setOrientationMode(this, Profile.ProfileValues.getInt(vdh, ICAProfile.screenOrientationKey, 10, 0));
        LogFacade.logProfile(vdh);

        sessionLauncher = sessionManager.createSensVcHost(this, mainHandler, intent, vdh);

        // Started here, and rotation changes then go through updateRotation in
        // onConfigurationChanged. onDestroy stops it.
        layoutChangeHelper = new OrientationListener(this, activityResultHandler);
        layoutChangeHelper.start();

        LogFacade.logInfoFeature(TAG, "SessionUiUpdate", "ReceiverViewActivity initialized with the current configuration.");
        ReceiverViewUtils.logConfiguration(getResources().getConfiguration(), this);

        // Immersive mode is reset to false first. The profile value is then inverted, so a true
        // "WfAndroidImmersiveMode" leaves immersive mode off. The default passed is the negation
        // of the mode read after the reset.
        sessionUiController.setImmersiveMode(false);
        sessionUiController.setImmersiveMode(!Profile.ProfileValues.getBoolean2(vdh, "WfAndroidImmersiveMode",
                !sessionUiController.isImmersiveMode()));

        // A missing title becomes the empty string. The start log line is written only when
        // handleSessionIntent returns a session type.
        String title = Profile.ProfileValues.getString3(vdh, "Title", "");
        SessionInfo2.getInstance().setResourceName(title);
        sessionType = ReceiverViewUtils.handleSessionIntent(this, intent, vdh);
        if (sessionType != null) {
            LogFacade.logInfoFeature(TAG, "Start",
                    String.format("Session started with type: %s and application name: %s", sessionType, title));
        }

        // onDestroy unregisters it only if it reports itself registered.
        connectivityReceiver.register(this);

        sessionUiController.setupFab((FloatingActionButton) findViewById(ViewIds.floatingActionButton), touchListener,
                getResources());

        LogFacade.endStep(STARTUP_ITEM_TAG, "ReceiverViewActivity.onCreate");
        LogFacade.endPhase(STARTUP_ITEM_TAG);

        toolbarAutoHider.start();
        // Connects the back-key handler to cancelPendingFocus, which hides the soft keyboard.
        registerDisconnectAction(pendingActions);

        BriroTiaState.INSTANCE.completeIfEnabled(getApplicationContext());

        // Replaces the default uncaught exception handler for every thread in the process, not
        // just the main thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // The session UI receives decor-view insets directly, while applyWindowInsets separately
        // manages the root layout's margins on newer API levels.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(getSessionUi());
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        if (EuemInfo.Companion.isEuemMetricsFeatureEnabled()) {
            // Start collection of metrics
            MetricsUtilityHelper.INSTANCE.initialize();
        }
        // From here on the floating window controller can switch picture-in-picture auto-enter
        // through updatePipParams.
        registerPipListener();
        SessionInfo2.getInstance().setClientSideScaling(ReceiverViewUtils.isNativeDesktopModeSupported(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * This activity is being destroyed, so perform necessary cleanup operations.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogFacade.debug(AccessibilityUtil.TAG, " sending passthrough off from onDestroy");
        AccessibilityUtil.sendEvent(ReceiverViewActivity.this, "Gesture passthrough off", 4194304);

        CsiUtil.Companion csi = CsiUtil.Companion;
        // The CSI listener is cleared and the poller stopped only when the quality chart was
        // created in setupCsiQualityChart.
        csi.dispatchToSession("removeSession");
        csi.stopStatsThread();
        if (qualityChart != null) {
            csi.setSessionListener(null);
            qualityChart.stop();
            qualityChart = null;
        }

        ToolbarUtil.Companion.runPrimaryAction();

        if (toolbarController != null) {
            toolbarController.unsubscribe();
        }
        sessionUiController.onActivityDestroy2(this);

        // Without session sharing, the process exit is scheduled and the session disconnected.
        // With sharing, the session is left running for the other window.
        if (!sessionUiController.isSessionSharingActive()) {
            sessionManager.scheduleExitProcess();
            sessionManager.disconnect();
        }

        // Remove subscription for reconnection
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        PipController.INSTANCE.setPipActive(this, false);

        TerminationList.getInstance().removeHandler(terminateHandler);
        // layoutChangeHelper is dereferenced without a check, so it must have been created in
        // onCreate.
        layoutChangeHelper.stop();
        if (!sessionUiController.isSessionSharingActive()) {
            sessionManager.resumeUi();
        }

        if (connectivityReceiver.isRegistered()) {
            unregisterReceiver(connectivityReceiver);
        }

        PlatformUtils.unregisterDexReceiver(this);

        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }

        LogFacade.debug(TAG, "onDestroy exiting");

        // Ends the whole process without session sharing; the reconnection cleanup below is
        // reached only when sharing is active.
        if (!sessionUiController.isSessionSharingActive()) {
            LogFacade.logInfoFeature(TAG, "SessionEnd",
                    "ReceiverViewActivity onDestroy() - System.exit() called to terminate the application.");
            System.exit(0);
        }

        // Clean up reconnection state
        IcaSessionManager session = getSession();
        if (session != null && session.getReconnectManagerInstance() != null) {
            session.getReconnectManagerInstance().stopReconnect(false);
        }
        ReconnectionCoordinator.INSTANCE.cancelReconnection();
    }

    @Override
    public void onDialogResult(boolean shouldPip) {
        // Marks picture-in-picture as requested, so the next onUserLeaveHint takes the base path.
        pipRequested = true;
    }

    /**
     * Sets the current camera id and restarts the webcam player with it.
     *
     * @param id camera id value received from the camera selection dialog.
     */
    @Override
    public void onHandleFrontBackCamera(int id) {
        // The camera id is stored as a string, and play() restarts the player with it.
        WebcamPlayer webcamPlayer = getSession().getStackInstance().getMultimediaDriver().getWebcamPlayer();
        webcamPlayer.setmCameraId(String.valueOf(id));
        webcamPlayer.play();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // The cached flag, the global fullscreen flag and the session context are all updated from
        // the new multi-window state.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        inMultiWindow = isInMultiWindowMode;
        SessionInfo2.getInstance().setFullScreen(!inMultiWindow);
        sessionUiController.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * Called when this activity is being paused, either because another application
     * is being started, or because it is being destroyed.
     */
    @Override
    protected void onPause() {
        // Gesture passthrough is turned off and CSI is told the device sleeps; onResume reverses
        // both.
        super.onPause();
        LogFacade.debug(AccessibilityUtil.TAG, " sending passthrough off from onPause");
        AccessibilityUtil.sendEvent(ReceiverViewActivity.this, "Gesture passthrough off", 4194304);
        CsiUtil.Companion.dispatchToSession("onDeviceSleep");
        sessionUiController.reapplyDexSystemKeys();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (floatingWindowEnabled) {
            GuiSessionGate.Controller controller = GuiSessionGate.CONTROLLER;
            controller.setInPip(isInPictureInPictureMode);
            if (isInPictureInPictureMode) {
                getSessionUi().setSessionSize(1920, 1080);
                hideToolbar();
            } else {
                updateToolbarForConfiguration(newConfig);
                if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    controller.relaunch(getApplicationContext());
                    finishAndRemoveTask();
                }
            }
            controller.onPipModeChanged(isInPictureInPictureMode);
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        } else {
            if (isInPictureInPictureMode) {
                View toolbar = (RelativeLayout) findViewById(ViewIds.toolbarContainer);
                if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                    // Records that the container was hidden here, so that leaving
                    // picture-in-picture shows it again only in that case.
                    pipController.setToolbarHidden(true);
                }
                hideToolbar();
                PipController.INSTANCE.setPipActive(this, true);
            } else {
                PipController.INSTANCE.setPipActive(this, false);
                if (pipController != null) {
                    pipController.setTaskLabel("Virtual_Session");
                    // Remembers whether the task is still a picture-in-picture task;
                    // onAcrRetryResult uses this to restore it.
                    sessionInPip = pipController.checkPipTask((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
                    View toolbar = (RelativeLayout) findViewById(ViewIds.toolbarContainer);
                    if (toolbar != null && pipController.isToolbarHidden()) {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                    try {
                        // Unregistering can throw if the receiver is not registered; the exception
                        // is logged and the exit path goes on.
                        unregisterReceiver(pipFinishReceiver);
                    } catch (Exception ex) {
                        LogFacade.logErrorFeature(TAG, "SessionUiUpdate",
                                "Exception in unregistering pip broadcast receiver: " + LogFacade.describeThrowable(ex));
                    }
                }
                // The configuration is reapplied through the full onConfigurationChanged path
                // before the toolbar buttons are restored.
                onConfigurationChanged(newConfig);
                updateToolbarForConfiguration(newConfig);
                if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    sessionManager.disconnect();
                    finishAndRemoveTask();
                }
            }
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Overrides the onRequestPermissionsResult from AppCompatActivity to process
     * all handlers
     *
     * @param requestCode  The request code of the permission request
     * @param permissions  The permissions that have been requested
     * @param grantResults The grantResults for the permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All permission results go to the router along with the launcher and the session, and
        // then the pending-request flag is cleared so that the floating window logic no longer
        // sees a request in progress.
        PermissionRouter.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, sessionLauncher,
                this.getSession(), this);
        GuiSessionGate.CONTROLLER.setPermissionRequestPending(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessibilityUtil.sendEvent(ReceiverViewActivity.this, "Gesture passthrough on", 4194304);
        AccessibilityUtil.updatePassthrough(getSessionUi().contentView, getApplicationContext());

        sessionUiController.attachActivity(this);

        // Record that this activity has been resumed.
        resumed = true;
        ActivityHolder.getInstance().setActivity(this);
        if (getSession() != null && getSession().getDisplayInstance() != null
                && TwiWindowManager.isSessionSharingAppMultiWindowActive()) {
            getSession().getDisplayInstance().attachActivity(this);
        }
        sessionStateTracker.refresh();

        /* Check for runtime permissions */
        PermissionRouter.handleMicrophoneReturn(getSession(), this);
        PermissionRouter.handleLocationReturn(sessionLauncher, this);
        PermissionRouter.handleCameraReturn(getSession(), this);
        // Restart the toolbar fade out
        toolbarAutoHider.start();
        AudioUtils.isSessionResumed = true;
        // Matches the "onDeviceSleep" sent in onPause.
        CsiUtil.Companion.dispatchToSession("onDeviceWakeup");
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Only the device size is added to the saved state.
        saveSessionState(savedState);
    }

    @Override
    public void onStop() {
        super.onStop();
        sessionUiController.onActivityStop(this);
        // The resumed flag is cleared in onStop rather than onPause, so it stays true while the
        // activity is paused but still visible.
        resumed = false;
    }

    /**
     * When the user interacts with the activity, restart the countdown to when the
     * toolbar will be hidden.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key restarts the auto-hide countdown started in onCreate and onResume.
        toolbarAutoHider.reset(true);
    }

    @Override
    protected void onUserLeaveHint() {
        if (tryEnterFloatingWindow()) {
            return;
        }
        if (pipRequested || !enterPipIfSupported()) {
            LogFacade.debug(TAG, "Picture in Picture feature is disabled");
            super.onUserLeaveHint();
            pipRequested = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        sessionUiController.onWindowFocusChanged(hasFocus);
        // Focus changes can follow immersive changes, so the inset margins are reapplied on each
        // one.
        applyWindowInsets(rootLayout, sessionUiController.getImmersiveController().isImmersive());
        if (floatingWindowEnabled && hasFocus) {
            AudioUtils.isSessionResumed = true;
        }
        if (hasFocus) {
            // The clipboard is synced with the session each time the window gains focus.
            sessionManager.onClipboardChanged(this);
        }
    }

    /**
     * The assignment inside the condition refreshes floatingWindowEnabled on each call. Entry is
     * refused when the controller is ineligible, already active or disabled, or when less than
     * 1000 ms have passed since the last exit: for example, leaving 600 ms after an exit gives 600
     * < 1000 and returns false. markLaunched runs only after enterPictureInPictureMode returns
     * without throwing.
     */
    boolean tryEnterFloatingWindow() {
        GuiSessionGate.Controller floatingWindowController = GuiSessionGate.CONTROLLER;
        try {
            if (!(floatingWindowEnabled = floatingWindowController.isFloatingWindowEnabled())) {
                return false;
            }
            if (!floatingWindowController.isEligible() || floatingWindowController.isActive()
                    || floatingWindowController.isDisabled()) {
                LogFacade.debug(TAG, "Floating window is not launched");
                return false;
            }
            if (System.currentTimeMillis() - floatingWindowController.getLastExitTime() < 1000L) {
                return false;
            }
            LogFacade.logInfoFeature(TAG, "FloatingWindow", "Attempting to launch the floating window feature.");
            if (!floatingWindowController.isSupported(this)) {
                LogFacade.debug(TAG, "Floating window is not supported");
                return false;
            }
            Rational aspectRatio = new Rational(16, 9);
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                    .setAutoEnterEnabled(true)
                    .build();
            enterPictureInPictureMode(params);
            LogFacade.debug(TAG, "Enter floating window mode");
        } catch (Exception e) {
            LogFacade.logErrorFeature(TAG, "SessionUiUpdate", "Exception in launching floating window: " + LogFacade.describeThrowable(e));
            return false;
        }
        floatingWindowController.markLaunched();
        return true;
    }

    /**
     * Tells the GUI that the screen resize is complete.
     */
    @Override
    public void onResizeMessage(String message) {
        // The stop effect waits 500 ms before it dismisses the resizing dialog and invalidates the
        // view.
        mainHandler.postDelayed(() -> onResizingStopped(message), 500L);
    }

    void disconnectFromServer(boolean askForConfirmation) {
        // The confirmation flag is passed through to the session controller's disconnect prompt.
        sessionManager.showDisconnectPrompt(askForConfirmation, this);
    }

    void onAcrRetryResult() {
        // The task is restored only when picture-in-picture is permitted and the session was still
        // in a picture-in-picture task when that mode last ended.
        if (isPipPermitted() && sessionInPip) {
            pipController.restoreTask((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        }
    }

    /**
     * Returns at once when bitMaskValue is not set. When it is set, the 134217728 bit (1 << 27) is
     * flipped rather than bitMaskValue itself, and the flags are re-rendered.
     */
    void clearSessionFlagOf(int bitMaskValue) {
        if (!getSessionFlags().isSet(bitMaskValue)) {
            return;
        }
        getSessionFlags().updateFlags(134217728, !getSessionFlags().isSet(134217728));
        getSessionFlags().render2();
    }

    /**
     * Restores any picture-in-picture task, disconnects (sending the terminate event only if
     * confirmation was asked) and then finishes.
     */
    public void finishSessionActivity(boolean askForConfirmation) {
        onAcrRetryResult();
        finishSession(askForConfirmation);
        finish();
    }

    void registerPipListener() {
        // The floating window controller calls updatePipParams with each auto-enter state change.
        GuiSessionGate.CONTROLLER.setAutoEnterListener(active -> updatePipParams(active));
    }

    void updateSessionFlag(ImageButton imageView, int bitMaskValue, boolean flag, int imageEnable, int imageDisable) {
        // The image is set before the bit is written, so the button shows the new state even
        // before the render runs.
        imageView.setImageResource(flag ? imageEnable : imageDisable);
        getSessionFlags().updateFlags(bitMaskValue, flag);
        getSessionFlags().render2();
    }

    void postFullscreenUpdate(boolean isFullscreen, long delayMs) {
        // A delay of 0 updates the overlay synchronously; any other delay posts the update to
        // mainHandler.
        Runnable runnable = () -> updateFloatingOverlay(isFullscreen);
        if (delayMs == 0L) {
            runnable.run();
        } else {
            mainHandler.postDelayed(runnable, delayMs);
        }
    }
}
