/*
 * Mirrors the session onto a secondary presentation display chosen by the media router. A route
 * callback, registered by onSessionHidden and pumped once, checks the display of the selected
 * live-video route. A qualifying display is recorded by id, and 100 ms later on the main thread a
 * presentation is shown on it unless a dual-mode check discards it. An unsuitable display drops
 * any shown presentation. The presentation renders the session through its own viewport and maps
 * the primary cursor into it, and rendering calls use pendingPresentation so a dismissal requested
 * mid-call waits until the call returns.
 */
package com.pelvaro.hdx.client.gui;

import app.analytics.AnalyticsTracker;
import app.geometry.Point2;
import app.geometry.Rect2;
import app.receiver.ReceiverViewUtils;
import app.receiver.SessionView;
import app.receiver.ViewContainer;
import app.receiver.ViewFinder;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import session.GuiSessionGate;

import audio.FeatureFlags;

import viewport2.ViewportSource.ViewportInfos;
import viewport2.ViewportWriter;

import scaling.ScaleUtils;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.sessionUiConnection.IcaBitmapReader;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.HdxApplication;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.MultiMonitorMode;
import com.pelvaro.util.LogFacade;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the session on a presentation display selected through the media router.
 */
public class SecondDisplayManager implements SessionView {

    private final SessionUi sessionSource;
    /**
     * Written by the route callback and session calls and read by rendering calls, hence volatile.
     * It is null while nothing is shown.
     */
    private volatile SecondScreenPresentation activePresentation = null;
    /**
     * Holds the active presentation for the length of a forwarded call. While it is non-null,
     * onSessionShown leaves dismissal to releasePending.
     */
    private volatile SecondScreenPresentation pendingPresentation = null;
    private MediaRouter router;
    /**
     * Raw map from boxed display id to Display, holding displays waiting for the delayed show
     * task. runOrDiscard and onSessionShown empty it.
     */
    private final Map displayById = new HashMap();
    private MediaRouter.SimpleCallback routeCallback;

    public SecondDisplayManager(
        final Context context,
        final Profile profile,
        final SessionUi displayInfo,
        final Rect2 contentSize,
        final DisplayStateListener displayListener) {
        sessionSource = displayInfo;
        router = (MediaRouter) context
            .getSystemService(Context.MEDIA_ROUTER_SERVICE);

        // Without a router, no callback is created and onSessionHidden is not run, so
        // routeCallback stays null.
        if (router == null) {
            return;
        }

        routeCallback = new MediaRouter.SimpleCallback() {

            private void showOnDisplay(final Display presentationDisplay,
                final DisplayStateListener stateListener) {
                    SecondScreenPresentation presentation = activePresentation;
                    final GuiSessionGate storeWrapper = GuiSessionGate.INSTANCE;
                    // A launched floating window takes priority, so no presentation is shown while
                    // it is up.
                    if ((storeWrapper.isFloatingWindowEnabled()) && storeWrapper.isFloatingWindowLaunched()) {
                        LogFacade.logInfo("SecondDisplay","Floating window is launched, skip enabling second display");
                        return;
                    }
                    // Only one presentation is kept. With one already active, further displays are
                    // ignored.
                    if (presentation != null) {
                        return; // Only need to do this once
                    }
                    LogFacade.logInfo("SecondDisplay","Showing presentation on second display: " + presentationDisplay);

                    // dismiss is overridden so that every dismissal, whatever its path, reports
                    // the display as off before the dialog goes away.
                    presentation = new SecondScreenPresentation(context, presentationDisplay, contentSize) {
                        @Override
                        public void dismiss() {
                            stateListener.onStateChanged(false);
                            super.dismiss();
                        }
                    };

                    // show() can throw. In that case activePresentation stays null and the
                    // listener is not notified.
                    try {
                        presentation.show();
                    } catch (Exception e) {
                        LogFacade.logWarningSimple("SecondDisplay", "Couldn't show presentation on secondary display! Unexpected error: " + e.getMessage());
                        return;
                    }
                    // Set only after show succeeds, so forwarded rendering calls only ever reach a
                    // presentation that was shown.
                    activePresentation = presentation;

                    stateListener.onStateChanged(true);
                    AnalyticsTracker.getInstance().trackEvent(
                        "SECOND_SCREEN");
            }

            private void showOnAllDisplays(final DisplayStateListener stateListener) {
                // With several displays registered, the first one that shows successfully is used,
                // because showOnDisplay returns once a presentation is active.
                for (Display presentationDisplay : (Collection<Display>) displayById.values()) {
                    showOnDisplay(presentationDisplay, stateListener);
                }
            }

            @Override
            public void onRoutePresentationDisplayChanged(
                final MediaRouter router, final MediaRouter.RouteInfo route)
            {
                LogFacade.logInfo("SecondDisplay",
                    "SecondDisplay: Entering onRoutePresentationDisplayChanged(). " +
                        "Checking for changes in the route presentation display and updating the second screen configuration.");
                // The route argument is ignored (the constructor's pump passes null). The display
                // comes from the currently selected live-video route.
                final Display presentationDisplay =
                    router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO)
                        .getPresentationDisplay();
                // Falls back to the device screen when there is no external display, when it is
                // the built-in one, when its dp area is smaller than the main display's, or when
                // native desktop mode is supported. In each case suppression is lifted and any
                // presentation is dismissed.
                if (null == presentationDisplay || presentationDisplay.getDisplayId() == Display.DEFAULT_DISPLAY
                    || !isDisplayLarger(presentationDisplay, context) || ReceiverViewUtils.isNativeDesktopModeSupported(context)) {
                    setSuppressed(false);
                    onSessionShown();
                } else {
                    // Registration ignores a display id that is already waiting. The show task
                    // runs only if the display passes the checks in runOrDiscard.
                    registerPresentationDisplay(presentationDisplay, context, () -> showOnAllDisplays(displayListener));
                    ReceiverViewUtils.reportMultiMonitorUsage(context, MultiMonitorMode.Presentation);
                }
                if (ReceiverViewUtils.isNativeDesktopModeSupported(context)) {
                    ReceiverViewUtils.reportMultiMonitorUsage(context, MultiMonitorMode.Android16NativeDesktop);
                }
            }
        };

        // Registers the route callback and evaluates the current route at once, so a display
        // already connected is picked up at construction.
        onSessionHidden();
    }

    /**
     * Both factories return a fresh default DisplayMetrics. isDisplayLarger takes its metrics from
     * them once the application is initialized.
     */
    public static DisplayMetrics createDefaultMetrics() {
        return new DisplayMetrics();
    }

    public static DisplayMetrics createMetrics() {
        return new DisplayMetrics();
    }

    public interface DisplayStateListener {
        void onStateChanged(boolean displayEnabled);
    }

    /**
     * Dialog on the external display that hosts the session view. It acts as a renderer by
     * forwarding each call to the renderer built in onCreate, which Presentation runs when first
     * shown.
     */
    private abstract class SecondScreenPresentation extends Presentation implements
        MobileSessionCanvas.SessionRenderer {
        private MobileSessionCanvas.SessionRenderer renderer;

        private View contentView;

        @Override
        public void render(final int dx, final int dy, final int dw, final int dh) {
            renderer.render(dx, dy, dw, dh);
        }

        @Override
        public void render() {
            renderer.render();
        }

        private ViewportInfo viewport;

        private SecondScreenPresentation(final Context context,
                                            final Display display,
                                            final Rect2 contentSize) {
            super(context, display);
            this.viewport = ViewportInfo.s_nullViewportInfo;

            // The display's full pixel size is written into the caller's contentSize object, which
            // getContentSize also returns.
            Point size = new Point();
            display.getRealSize(size);
            contentSize.setSize(size.x, size.y);
            zoomController = new ViewportWriter() {
                private final Rect2 windowSize = new Rect2();
                private final Rect viewportRect = new Rect();
                private int scale = 100;

                @Override
                public void setViewport(final int dx, final int dy, final int dw, final int dh) {
                    viewportRect.set(dx, dy, dw, dh);
                    // Rebuilds the viewport info from this writer after each change. scale is the
                    // zoom factor in percent, so a factor of 1.5 gives 150.
                    viewport = ViewportInfos.createInfo(0, this);
                    final int scale = (int)(100 * viewport.getZoomFactor());
                    if (this.scale != scale) {
                        this.scale = scale;
                    }
                }

                @Override
                public int getScale() {
                    return scale;
                }

                @Override
                public Rect2 getContentSize() {
                    return contentSize;
                }

                @Override
                public Rect2 getWindowSize() {
                    return windowSize;
                }

                @Override
                public int getMaxZoom() {
                    // The presentation has no upper zoom limit.
                    return Integer.MAX_VALUE;
                }

                @Override
                public Rect getViewport() {
                    return viewportRect;
                }

                @Override
                public int scaleToView(final int coordinate) {
                    // Coordinates are multiplied by 100, the same percent unit as getScale, so 7
                    // becomes 700.
                    return 100 * coordinate;
                }
            };
        }

        private final ViewportWriter zoomController;

        /**
         * Session view for the presentation. It answers with its own viewport and cursor but
         * delegates bitmap reading, feature checks, the int value and the flip chain to the
         * primary session.
         */
        private final SessionUi sessionInfo = new SessionUi() {
            @Override
            public ViewportInfo getViewport() {
                return viewport;
            }

            private final SessionUi.CursorListener cursorListener = new SessionUi.CursorListener() {
                private final Point2 source = new Point2();
                @Override
                public void onCursorChanged(final Point2 result) {
                    // Reads the primary cursor into a reused point and passes it through the
                    // primary viewport's display-to-viewport mapping. It then passes the result
                    // through this presentation's session-to-display mapping and writes that into
                    // result.
                    sessionSource.getCursor().onCursorChanged(source);
                    final ViewportInfo primarySessionViewport = sessionSource.getViewport();
                    final int fullX = primarySessionViewport.convertDisplayPointToViewport(
                        source.getX(), ViewportInfo.Axis.HORIZONTAL);
                    final int fullY = primarySessionViewport.convertDisplayPointToViewport(
                        source.getY(), ViewportInfo.Axis.VERTICAL);
                    result.set(
                        viewport.convertSessionPointToDisplay(
                            fullX, ViewportInfo.Axis.HORIZONTAL),
                        viewport.convertSessionPointToDisplay(
                            fullY, ViewportInfo.Axis.VERTICAL));
                }
            };
            @Override
            public SessionUi.CursorListener getCursor() {
                return this.cursorListener;
            }

            @Override
            public IcaBitmapReader getIcaBitmapReader() {
                return sessionSource.getIcaBitmapReader();
            }

            @Override
            public int getAsInt() {
                return sessionSource.getAsInt();
            }

            @Override
            public boolean isSet(final int feature) {
                return sessionSource.isSet(feature);
            }

            @Override
            public SessionUi.FlipChain getFlipChain() {
                return sessionSource.getFlipChain();
            }
        };
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final ViewFinder viewFinder = new ViewFinder() {
                private final Context viewContext = SecondScreenPresentation.this.getWindow().getContext();

                @Override
                public View findViewById(int id) {
                    // Each call inflates a new detached view from the given layout id, with no
                    // parent.
                    final LayoutInflater inflater = LayoutInflater.from(viewContext);
                    return inflater.inflate(id, null);
                }
            };

            // The content view's LayoutDelegate places its children at the mapped cursor point on
            // every layout pass.
            contentView = DelegatingView.createView(
                LayoutIds.secondScreen,
                viewFinder,
                new LayoutDelegate(this.sessionInfo.getCursor()));
            contentView.setVisibility(View.VISIBLE);

            ViewContainer container =
                SecondScreen.createViewContainer(
                    viewFinder,
                    this.zoomController,
                    this.sessionInfo);
            // renderer is assigned only here, so render, start and stop require onCreate to have
            // run.
            renderer = container.getSessionState();

            final ViewGroup contentHolder = container.getViewGroup();
            contentHolder.addView(contentView);
            // The container's view group, with the cursor view added as a child, becomes the
            // dialog's content.
            this.setContentView(contentHolder);
        }

        @Override
        public void start() {
            renderer.start();
        }

        @Override
        public void stop() {
            renderer.stop();
        }
    }

    private static boolean isDisplayValid(Display display, Context context) {
        // Returns true in dual mode, which runOrDiscard treats as a reason to discard the pending
        // show.
        return ScaleUtils.isDexDualMode(display, context);
    }

    private void runIfDisplayValid(Runnable action, Display display, Context context) {
        runOrDiscard(action, () -> isDisplayValid(display, context));
    }

    private void releasePending() {
        // Dismisses only when onSessionShown cleared the active presentation during a forwarded
        // call. Otherwise the presentation stays up.
        if ((activePresentation == null) && (pendingPresentation != null)) {
            pendingPresentation.dismiss();
        }
        pendingPresentation = null;
    }

    @Override
    public void onSessionShown() {
        LogFacade.logInfo("SecondDisplay","Dismissing presentation on second display");
        // Pending displays are dropped, so a delayed show task finds an empty map and does
        // nothing.
        if (displayById.size() > 0) {
            displayById.clear();
        }
        final SecondScreenPresentation presentation = this.activePresentation;
        this.activePresentation = null;

        if (presentation == null) {
            return;
        }
        // While a forwarded call is in progress, dismissal waits for that call's releasePending,
        // so the presentation is not dismissed under a running render.
        if (pendingPresentation == null) {
            presentation.dismiss();
        }
    }

    @Override
    public void onSessionHidden() {
        // Each call registers the callback and reruns the route check. onSessionUpdated removes
        // the callback again.
        router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
        routeCallback);
        // Pump a dummy route changed notification to get things going.
        routeCallback
            .onRoutePresentationDisplayChanged(router, null);
    }

    @Override
    public void onSessionUpdated() {
        // Unregisters the route callback, so display changes are not followed until
        // onSessionHidden runs again.
        router.removeCallback(routeCallback);
    }


    void runOrDiscard(Runnable what,
        BooleanSource isDisplayInvalid) {
        // An empty map means an earlier task already handled or discarded the displays, so extra
        // delayed runs are no-ops.
        if (displayById.size() == 0) {
            return;
        }
        // Either check discards every pending display. The map is cleared on both paths, so one
        // task handles the whole batch of registered displays.
        if ((isDisplayInvalid.getAsBoolean()) || DeviceEdgeCase.isZebraDeviceDualMode(ActivityHolder.getInstance().getActivity())) {
            LogFacade.logInfo("SecondDisplay","Discard presentation displays and quit the job for DeX dual mode");
            displayById.clear();
        } else {
            what.run();
            displayById.clear();
        }
    }

    /*
     * When the check is enabled, the presentation display is accepted only if its area in dp
     * is at least the area of the main display.
     */
    public boolean isDisplayLarger(Display presentationDisplay, Context context) {
        // With the flag off, the size check is skipped and any display is accepted. The flag
        // defaults to on.
        if(!FeatureFlags.getInstance().isEnabled(context.getString(ResourceIds.secondDisplaySizeCheck), Boolean.TRUE)){
            return true;
        }
            final boolean checkPointDrawingSupported = HdxApplication.isInitialized();
            // Display 0 is the built-in default display.
            Display mainCastDisplay =
                    ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                            .getDisplay(0);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (checkPointDrawingSupported) {
                displayMetrics = createMetrics();
            }
            mainCastDisplay.getMetrics(displayMetrics);
            // Pixels divided by density give dp, so displays with different densities are compared
            // by layout size.
            float mainCastDispScreenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
            float mainCastDispScreenHeightDp = displayMetrics.heightPixels / displayMetrics.density;

            DisplayMetrics presentationDisplayMetrics = new DisplayMetrics();
            if (checkPointDrawingSupported) {
                presentationDisplayMetrics = createDefaultMetrics();
            }
            presentationDisplay.getMetrics(presentationDisplayMetrics);
            float presentationDispScreenWidthDp =
                    presentationDisplayMetrics.widthPixels / presentationDisplayMetrics.density;
            float presentationDispScreenHeightDp =
                    presentationDisplayMetrics.heightPixels / presentationDisplayMetrics.density;

            // Compares areas, not sides. A 1080x2400 px main display at density 2.75 is about
            // 393x873 dp, roughly 343,000 dp². A 1920x1080 external display at density 1 has
            // 2,073,600 dp², so it passes, and equal areas pass too.
            if (presentationDispScreenWidthDp * presentationDispScreenHeightDp
                    >= mainCastDispScreenWidthDp * mainCastDispScreenHeightDp) {
                return true;
            }

            return false;
    }

    boolean registerPresentationDisplay(final Display presentationDisplay,
                                        final Context context,
                                        final Runnable task) {
        // Suppression is turned on even when the id is already registered and false is returned.
        setSuppressed(true);
        final int displayId = presentationDisplay.getDisplayId();
        if (displayById.containsKey(displayId)) {
            return false;
        }
        displayById.put(displayId, presentationDisplay);
        LogFacade.logInfo("SecondDisplay",
            "Registered presentation display " + displayId + " - "
                + presentationDisplay.getName());
        // The show task runs 100 ms later on the main thread, behind the checks in runOrDiscard.
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> runIfDisplayValid(task, presentationDisplay, context),
        100);
        return true;
    }

    public void setSuppressed(boolean state) {
        GuiSessionGate.INSTANCE.setSecondDisplayActive(state);
    }

    @Override
    public void requestLayout() {
        final SecondScreenPresentation presentation = this.activePresentation;
        // Marks the presentation as in use, so an onSessionShown running meanwhile leaves
        // dismissal to releasePending.
        pendingPresentation = presentation;
        if (presentation != null) {
            presentation.contentView.requestLayout();
            releasePending();
        }
    }

    @Override
    public void render(final int dx, final int dy, final int dw, final int dh) {
        final SecondScreenPresentation presentation = this.activePresentation;
        pendingPresentation = presentation;
        if (presentation != null) {
            presentation.render(dx, dy, dw, dh);
            this.releasePending();
        }
    }

    @Override
    public void render() {
        final SecondScreenPresentation presentation = this.activePresentation;
        pendingPresentation = presentation;
        if (presentation != null) {
            presentation.render();
            this.releasePending();
        }
    }

    @Override
    public void start() {
        final SecondScreenPresentation presentation = this.activePresentation;
        if (presentation == null) {
            return;
        }
        pendingPresentation = presentation;
        presentation.start();
        this.releasePending();
    }

    @Override
    public void stop() {
        final SecondScreenPresentation presentation = this.activePresentation;
        pendingPresentation = presentation;
        if (presentation != null) {
            presentation.stop();
            this.releasePending();
        }
    }
}
