/*
 * apply takes the tablet flag as a Boolean inside an Object, builds the view tree, wires listeners
 * into the SessionUiConnector2 host and returns the root RelativeLayout. The static helpers take
 * the builder as an argument and read or change its private state: the keyboard, the orientation,
 * the session view and the magnifier. orientation is read from the configuration only at the end
 * of apply. Each build therefore hands ConnectionFactory the orientation seen when the previous
 * build finished, or 0 on the first build. renderRunnable likewise chains from one build to the
 * next through runAndAttach.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvaro.client.module.vd.twi.client.AppSwitchFeatureHandler;
import com.pelvaro.hdx.client.R;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.SizeAwareSoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.SystemSoftKeyboard;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingDialogManager;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ReceiverViewFactories;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector2;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SizeChangeListener;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil;
import com.pelvaro.hdx.client.gui.toolbar.help.HelpToolBottomSheetFragment;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.Transformer2;

import java.util.HashMap;
import java.util.Map;

import app.input2.ConnectionFactory;
import app.receiver.ReceiverConfigHolder;
import app.receiver.ViewContainer;
import app.receiver.ViewFinder;
import app.resources.ViewIds;
import inputsink.InputSinkHost;
import viewport2.FlingHandler;
import viewport2.ViewportController;

/**
 * Builds the session screen of ReceiverViewActivity: the receiver view with its input mapping and
 * size listeners, the pointer, the magnifier, the touch overlay and the soft keyboard. The
 * activity calls apply(isTablet) again when the layout is rebuilt; orientation, keyboard and
 * renderer registration carry over between builds.
 */
class SessionViewBuilder implements Transformer2 {
    /**
     * In dp; at density 2.0 this becomes 320 px, and half of it, 160, is also passed to
     * createOverlay.
     */
    private static final int MAGNIFIER_SIZE_DP = 160;
    /**
     * In dp; sizes both the drag image and the pointer image, truncated to whole pixels.
     */
    private static final int POINTER_SIZE_DP = 32;

    final ReceiverViewActivity activity;
    final SessionUiConnector2 host;
    final ViewFinder viewFinder;
    final SessionStatus sessionStatus;
    final Profile profile;
    final boolean isUnikey;
    final Bitmap bitmap;
    final FrameStatsView sessionStats;
    final InputSinkHost sessionController;
    final boolean originalLayout;
    /**
     * Starts as IDLE_KEYBOARD so that getKeyboard has a keyboard before the first apply; each
     * apply replaces it.
     */
    private SizeAwareSoftKeyboard keyboard = SizeAwareSoftKeyboard.IDLE_KEYBOARD;
    private int orientation = 0;
    /**
     * Null until apply runs; the width supplier given to PointerGestureListener reads it at call
     * time.
     */
    private View sessionView;
    private ViewGroup magnifierView;
    /**
     * A no-op at first; each apply passes the current runnable to runAndAttach and keeps the one
     * it returns.
     */
    private Runnable renderRunnable = () -> { };

    SessionViewBuilder(ReceiverViewActivity activity, SessionUiConnector2 host, ViewFinder viewFinder,
            SessionStatus sessionStatus, Profile profile, boolean isUnikey, Bitmap bitmap, FrameStatsView sessionStats,
            InputSinkHost sessionController, boolean originalLayout) {
        this.activity = activity;
        this.host = host;
        this.viewFinder = viewFinder;
        this.sessionStatus = sessionStatus;
        this.profile = profile;
        this.isUnikey = isUnikey;
        this.bitmap = bitmap;
        this.sessionStats = sessionStats;
        this.sessionController = sessionController;
        this.originalLayout = originalLayout;
    }

    static SizeAwareSoftKeyboard getKeyboard(SessionViewBuilder builder) {
        return builder.keyboard;
    }

    static int getOrientation(SessionViewBuilder builder) {
        return builder.orientation;
    }

    static void setOrientation(SessionViewBuilder builder, int orientation) {
        builder.orientation = orientation;
    }

    static View getSessionView(SessionViewBuilder builder) {
        return builder.sessionView;
    }

    static void applyLayout(SessionViewBuilder builder, RelativeLayout rootLayout) {
        // Reapplies window insets for the current immersive state, then asks for a new layout pass
        // so that they take effect.
        ReceiverViewActivity.applyWindowInsets(rootLayout,
                builder.activity.sessionUiController.getImmersiveController().isImmersive());
        rootLayout.requestLayout();
    }

    static void showHelpSheetStatic(SessionViewBuilder builder) {
        HelpToolBottomSheetFragment.newInstance(builder.host.getSessionId())
                .show(builder.activity.getSupportFragmentManager(), "HelpToolBottomSheetFragment");
    }

    static void togglePointerStatic(SessionViewBuilder builder) {
        // Reads the pointer view that apply stores in activity.inputView.
        View pointer = builder.activity.inputView;
        pointer.setVisibility(pointer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        // Tracked only when the pointer becomes visible, not when it is hidden.
        if (pointer.getVisibility() == View.VISIBLE) {
            ToolbarUtil.Companion.trackEvent("Pointer");
        }
    }

    static void toggleMagnifierStatic(SessionViewBuilder builder) {
        // magnifierView is set by apply; before that it is null.
        ViewGroup magnifier = builder.magnifierView;
        magnifier.setVisibility(magnifier.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public Object apply(Object isTablet) {
        Context context = activity;
        Handler mainHandler = ReceiverViewActivity.getMainHandler(activity);
        ViewportRenderer canvas = host.getViewportHandler();
        ViewportController viewportController = host.getViewportController();
        float density = activity.getResources().getDisplayMetrics().density;

        // The same flags object goes to SessionUpdateListener here and to SystemSoftKeyboard
        // later, so both share one set of keyboard flags.
        SystemSoftKeyboard.SoftKeyboardFlags flags = new SystemSoftKeyboard.SoftKeyboardFlags();
        // The listeners are nested: StatsWindowUpdateListener wraps SessionSizeListener, which
        // wraps SessionUpdateListener.
        SizeChangeListener sizeListener = new StatsWindowUpdateListener(this,
                new SessionSizeListener(this, new SessionUpdateListener(this, flags, viewportController)));

        // The overlay starts hidden and is handed to the gesture listener once and to the gesture
        // detector twice.
        View overlay = new View(context);
        overlay.setId(ViewIds.sessionOverlay);
        overlay.setVisibility(View.GONE);
        LinearLayout dragLayer = new LinearLayout(context);
        ImageView dragImage = new ImageView(context);
        dragImage.setImageResource(R.drawable.ic_toolbar_pointer);
        // Truncated by the cast: at density 2.625, 32 dp is 84 px.
        int pointerSize = (int) (POINTER_SIZE_DP * density);
        dragLayer.addView(dragImage, new LinearLayout.LayoutParams(pointerSize, pointerSize));
        // A 300 ms fade from opaque to transparent, given together with dragImage to the gesture
        // listener.
        Animation dragAnimation = new AlphaAnimation(1f, 0f);
        dragAnimation.setDuration(300L);

        ImageButton pointerButton = new ImageButton(context);
        pointerButton.setImageResource(R.drawable.ic_toolbar_pointer);
        pointerButton.setOnClickListener(v -> togglePointerStatic(this));
        // The result is cast to ViewGroup when the pointer image is added, so createView must
        // return one.
        View pointer = DelegatingView.createView(0, id -> new DelegatingView(activity, null),
                new ImageButtonStateListener(this, canvas.getCursor(), pointerButton));
        ImageView pointerImage = new ImageView(context);
        pointerImage.setImageResource(R.drawable.ic_toolbar_pointer);
        ((ViewGroup) pointer).addView(pointerImage, new ViewGroup.LayoutParams(pointerSize, pointerSize));
        pointer.setVisibility(View.GONE);
        // Stored on the activity so that togglePointerStatic can find it later.
        activity.inputView = pointer;

        // The last argument reads sessionView's width at call time, because sessionView is only
        // assigned after the handle is created below.
        PointerGestureListener gestureListener = new PointerGestureListener(this,
                FlingHandler.FlingHandlers.create(viewportController, mainHandler),
                (dx, dy) -> viewportController.moveBy((int) dx, (int) dy),
                new SessionViewportListener(this), pointer, overlay, dragImage, dragAnimation,
                () -> sessionView.getWidth());
        // Device traits are read once per build: distinct multitouch from the package manager and
        // the ":FixRightClick:" edge case token.
        ViewportGestureDetector inputMapper = new ViewportGestureDetector(this, context, host.createInputListener(),
                gestureListener, null, canvas, () -> false, () -> 0, () -> false,
                ReceiverConfigHolder.getSettings().getHangeulKeyScanCodeValue(), isUnikey ? 100 : -1,
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT),
                DeviceEdgeCase.getEdgeCases().contains(":FixRightClick:"), overlay, overlay);

        // isTablet must be a Boolean: any other type throws ClassCastException, and null throws on
        // unboxing. orientation here is the value left by the previous build.
        ReceiverViewFactories.ReceiverViewHandle handle = ReceiverView.createContent(viewFinder,
                ConnectionFactory.createConnectionFactory(profile, (Boolean) isTablet, orientation), canvas,
                host.getSessionViewport(), inputMapper, sizeListener, ReceiverViewActivity.getPendingActions(activity));
        RelativeLayout rootLayout = handle.getLayout();
        sessionView = handle.getView();
        // Keeps the display on while the session view is shown.
        sessionView.setKeepScreenOn(true);
        host.setContentView(sessionView);
        ReceiverViewActivity.setRootLayout(activity, rootLayout);

        int magnifierSize = (int) (MAGNIFIER_SIZE_DP * density);
        ViewContainer magnifier = MagnifiedView.createOverlay(viewFinder, new MagnifiedView(canvas.getCursor(), magnifierSize),
                canvas, magnifierSize / 2, magnifierSize, R.drawable.ic_toolbar_magnifier);
        magnifierView = magnifier.getViewGroup();
        magnifierView.setVisibility(View.GONE);

        // Children added later draw on top, so the pointer button ends up above the pointer, the
        // magnifier, the overlay and the drag layer.
        rootLayout.addView(dragLayer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(overlay, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(magnifierView);
        rootLayout.addView(pointer);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        rootLayout.addView(pointerButton, buttonParams);
        // The status and stats views are optional and are attached only when given.
        if (sessionStatus != null) {
            sessionStatus.attach(rootLayout);
        }
        if (sessionStats != null) {
            sessionStats.attach(rootLayout);
        }

        // A raw map from renderer name to renderer object, handed together with the previous
        // runnable to runAndAttach.
        Map renderers = new HashMap();
        renderers.put("DeviceDisplaySessionRenderer", handle.getRenderer());
        renderers.put("MagnifierSessionRenderer", magnifier.getSessionState());
        renderRunnable = canvas.runAndAttach(renderRunnable, renderers);

        SystemSoftKeyboard systemKeyboard = new SystemSoftKeyboard(mainHandler, sessionView,
                new SystemSoftKeyboard.ManagerProvider() {
                    @Override
                    public InputMethodManager get() {
                        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    }

                    @Override
                    public boolean isDialogSuspended() {
                        // Reads ResizingDialogManager's suspended flag at call time.
                        return ResizingDialogManager.Companion.getSuspended();
                    }
                }, flags, true);
        // Replaces the previous build's keyboard and uses a no-op state listener.
        keyboard = ReceiverViewActivity.createSoftKeyboard(systemKeyboard, null, mainHandler,
                ReceiverViewActivity.getSessionFlagsOf(activity), viewportController, sessionView,
                ISoftKeyboard.StateListener.NO_OP_LISTENER);
        // The host is given a KeyboardDelegate built on this builder, while the session UI
        // controller gets the keyboard itself.
        host.setSoftKeyboard(new KeyboardDelegate(this));
        activity.sessionUiController.setSoftKeyboard(keyboard);

        // The listeners, the seamless feature enabler and a toolbar observer are registered anew
        // on every build, after the keyboard exists.
        host.setViewportListener(new SessionViewportListener(this));
        host.setCallback(new ViewportChangeListener(this));
        AppSwitchFeatureHandler.INSTANCE.setSeamlessFeatureEnabler(new AppSwitchFeatureListener(this, rootLayout));
        activity.toolbarManager.getSubject().subscribe(new ToolbarObserver(this));
        new ProfileCheckTask(this, mainHandler).execute();

        orientation = activity.getResources().getConfiguration().orientation;
        return rootLayout;
    }
}
