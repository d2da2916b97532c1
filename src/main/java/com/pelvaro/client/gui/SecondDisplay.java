/*
 * Shows the session on an external display through an Android Presentation. The presentation is
 * created when MediaRouter reports a live-video presentation display other than the built-in one
 * and is dismissed when that display goes away; the listener hears true after a successful show
 * and false on dismissal. Session calls (start, stop, render, requestLayout) reach the current
 * presentation, which forwards them to a second-screen renderer. m_updatingPresentation marks the
 * presentation a call is driving, so a route change arriving mid-call defers dismissal until
 * releaseUpdatingPresentation.
 */
package com.pelvaro.client.gui;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaRouter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

@TargetApi(17)
public class SecondDisplay implements ISecondDisplay {
    private static final String TAG = "SecondDisplay";

    /**
     * Presentation currently shown, or null; set only after show() succeeds and cleared by
     * disableDisplay.
     */
    private volatile SecondScreenPresentation m_presentation = null;
    /**
     * Presentation being driven by a session call; while it is non-null, disableDisplay leaves
     * dismissal to releaseUpdatingPresentation.
     */
    private volatile SecondScreenPresentation m_updatingPresentation = null;

    private final IICACanvas m_canvas;

    public interface IScreenEnabled {
        void isScreenEnabled(boolean enabled);
    }

    /**
     * Registers for live-video route changes, then calls the callback once directly so that a
     * display already connected is picked up at once; the callback ignores the null route info.
     * Without a MediaRouter service no second display is ever shown. The presentation constructor
     * overwrites the shared displaySize with the display's real size.
     */
    SecondDisplay(@NonNull final Context context, @NonNull final IICACanvas icaCanvas, @NonNull final CtxDimension displaySize, @NonNull final IScreenEnabled isScreenEnabledListener) {

        m_canvas = icaCanvas;

        MediaRouter MR = (MediaRouter)context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if(MR != null) {
            MediaRouter.SimpleCallback callback = new MediaRouter.SimpleCallback() {
                // Creates a presentation only when none is shown, so repeated change events do
                // nothing. If the display vanished before show(), nothing is stored or reported.
                private void enableDisplay(final Display display, final IScreenEnabled screenEnabled) {
                    SecondScreenPresentation presentation = m_presentation;

                    if(presentation == null) {
                        Log.i(TAG, "Showing presentation on second display: " + display);

                        presentation = new SecondScreenPresentation(context, display, displaySize) {
                            // Each dismissal, whether from disableDisplay or from
                            // releaseUpdatingPresentation, reports false to the listener before
                            // the window goes away.
                            @Override
                            public void dismiss() {
                                screenEnabled.isScreenEnabled(false);

                                super.dismiss();
                            }
                        };

                        try {
                            presentation.show();
                        } catch (WindowManager.InvalidDisplayException ex) {
                            Log.w(TAG, "Couldn't show presentation!  Display was removed in " +
                                    "the meantime.", ex);
                            return;
                        }

                        m_presentation = presentation;

                        screenEnabled.isScreenEnabled(true);
                    }

                }
                // The field is cleared before dismissing, so later session calls no longer reach
                // this presentation.
                private void disableDisplay() {
                    Log.i(TAG, "Dismissing presentation on second display");
                    SecondScreenPresentation presentation = m_presentation;
                    m_presentation = null;
                    // While an update is running, the presentation is dismissed once the update ends
                    if(presentation != null && m_updatingPresentation == null)
                        presentation.dismiss();
                }

                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    Log.i(TAG, "onRoutePresentationDisplayChanged() enter");
                    Display presentationDisplay =
                        router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO)
                              .getPresentationDisplay();

                    // Display id 0 is the default built-in display, so a route presenting there
                    // counts as having no second screen.
                    if(presentationDisplay == null || 0 == presentationDisplay.getDisplayId()) {
                        disableDisplay();
                    } else {
                        enableDisplay(presentationDisplay, isScreenEnabledListener);
                    }

                }
            };
            MR.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, callback);
            callback.onRoutePresentationDisplayChanged(MR, null);
        }
    }

    /**
     * Renders the session on the second display with its own viewport and cursor. Rendering is
     * delegated to the renderer created in onCreate, which show() triggers before the outer class
     * stores the presentation.
     */
    private class SecondScreenPresentation extends Presentation implements ICACanvas.ISessionRenderer {
        private View m_cursor;
        private ICACanvas.ISessionRenderer m_secondScreenRenderer;
        /**
         * Stays the null viewport until the calculator's setViewport freezes a real one.
         */
        private ViewportInfo m_viewport = ViewportInfo.s_nullViewportInfo;

        private final IViewportCalculator m_viewportCalculator;
        /**
         * Flags, int value and frame buffer come from the primary canvas, while the viewport and
         * cursor belong to this display.
         */
        private final IICACanvas m_secondScreenCanvas = new IICACanvas() {
            private final ICursorLocation m_secondScreenCursorLocation = new ICursorLocation() {
                // Scratch point reused by every copyTo call.
                private final CtxPoint m_primaryCursorLocation = new CtxPoint();

                @Override
                public void copyTo(CtxPoint point) {
                    // Map the primary cursor position to session coordinates, then onto this display
                    m_canvas.getCursor().copyTo(m_primaryCursorLocation);
                    ViewportInfo primaryViewport = m_canvas.getViewport();
                    int sXCurrent = primaryViewport.convertDisplayPointToViewport(m_primaryCursorLocation.x, ViewportInfo.Axis.HORIZONTAL);
                    int sYCurrent = primaryViewport.convertDisplayPointToViewport(m_primaryCursorLocation.y, ViewportInfo.Axis.VERTICAL);

                    int iXCursor = m_viewport.convertSessionPointToDisplay(sXCurrent, ViewportInfo.Axis.HORIZONTAL);
                    int iYCursorScaled = m_viewport.convertSessionPointToDisplay(sYCurrent, ViewportInfo.Axis.VERTICAL);

                    point.setLocation(iXCursor, iYCursorScaled);
                }
            };

            @Override
            public boolean isSet(int flagsToTest) {
                return m_canvas.isSet(flagsToTest);
            }

            @Override
            public int getAsInt() {
                return m_canvas.getAsInt();
            }

            @Override
            public IFlipChainFrameBuffer getFlipChain() {
                return m_canvas.getFlipChain();
            }

            @Override
            public ViewportInfo getViewport() {
                return m_viewport;
            }

            @Override
            public ICursorLocation getCursor() {
                return m_secondScreenCursorLocation;
            }
        };

        private SecondScreenPresentation(Context context, Display display, CtxDimension displaySize) {
            super(context, display);

            // Uses the display's full real size and writes it into the shared displaySize that the
            // calculator reports.
            Point realSize = new Point();
            display.getRealSize(realSize);
            displaySize.setSize(realSize.x, realSize.y);

            // Scale values are percentages: convertToScaleUnits multiplies by 100 and the zoom
            // scale starts at 100, with no upper limit.
            m_viewportCalculator = new IViewportCalculator() {
                private final CtxDimension m_sessionSize = new CtxDimension();
                private final Rect m_viewportRect = new Rect();
                private int m_zoomScale = 100;

                @Override
                public CtxDimension getSessionSize() {
                    return m_sessionSize;
                }

                @Override
                public CtxDimension getDisplayViewSize() {
                    return displaySize;
                }

                @Override
                public Rect getViewport() {
                    return m_viewportRect;
                }

                @Override
                public int convertToScaleUnits(int unscaled) {
                    return unscaled * 100;
                }

                @Override
                public int getZoomScale() {
                    return m_zoomScale;
                }

                @Override
                public int getMaxZoomScale() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public void setViewport(final int left, final int top, final int right, final int bottom) {
                    // The rectangle is stored before freezing because freeze is handed this
                    // calculator. The zoom scale is then read from the new snapshot, so a zoom
                    // factor of 1.5 gives 150.
                    m_viewportRect.set(left, top, right, bottom);

                    m_viewport = IViewport.Impl.freeze(0, this);

                    m_zoomScale = (int)(m_viewport.getZoomFactor() * 100.0f);
                }
            };
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Inflates through the presentation window's context so that resources use this
            // display's metrics.
            final ReceiverViewActivity.ILayoutInflater layoutInflater = new ReceiverViewActivity.ILayoutInflater() {
                private final Context m_localContext = getWindow().getContext();

                @Override
                public View inflate(int resource) {
                    return LayoutInflater.from(m_localContext).inflate(resource, null);
                }
            };

            // The cursor view follows this screen's cursor mapping and sits on top of the
            // second-screen layout; requestLayout relies on m_cursor being set here.
            m_cursor = DelegatingView.inflate(R.layout.cursor, layoutInflater, new CursorView(m_secondScreenCanvas.getCursor()));
            m_cursor.setVisibility(View.VISIBLE);

            final ILayoutController secondScreenController = SecondScreen.inflate(layoutInflater, m_viewportCalculator, m_secondScreenCanvas);

            m_secondScreenRenderer = secondScreenController.getRenderer();
            final ViewGroup layout = secondScreenController.getLayout();
            layout.addView(m_cursor);

            setContentView(layout);
        }

        @Override
        public void start() {
            m_secondScreenRenderer.start();
        }

        @Override
        public void stop() {
            m_secondScreenRenderer.stop();
        }

        @Override
        public void render() {
            m_secondScreenRenderer.render();
        }

        @Override
        public void render(int left, int top, int right, int bottom) {
            m_secondScreenRenderer.render(left, top, right, bottom);
        }
    }

    /**
     * If disableDisplay ran during the update, it left the presentation shown; m_presentation is
     * null in that case, so the presentation is dismissed here before the marker is cleared.
     */
    private void releaseUpdatingPresentation() {
        // Dismiss a presentation that was removed while it was being updated
        if(null == m_presentation) {
            SecondScreenPresentation presentation = m_updatingPresentation;
            if(null != presentation) {
                presentation.dismiss();
            }
        }

        m_updatingPresentation = null;
    }

    @Override
    public void start() {
        // The field is read once into a local so that a concurrent disable cannot null it
        // mid-call, then marked as updating and released afterwards; stop, render and
        // requestLayout follow the same pattern.
        SecondScreenPresentation presentation = m_presentation;
        if(null != presentation) {
            m_updatingPresentation = presentation;
            presentation.start();
            releaseUpdatingPresentation();
        }
    }

    @Override
    public void stop() {
        SecondScreenPresentation presentation = m_presentation;
        m_updatingPresentation = presentation;
        if(null != presentation) {
            presentation.stop();
            releaseUpdatingPresentation();
        }
    }

    @Override
    public void render() {
        SecondScreenPresentation presentation = m_presentation;
        m_updatingPresentation = presentation;
        if(null != presentation) {
            presentation.render();
            releaseUpdatingPresentation();
        }
    }

    @Override
    public void render(int left, int top, int right, int bottom) {
        SecondScreenPresentation presentation = m_presentation;
        m_updatingPresentation = presentation;
        if(null != presentation) {
            presentation.render(left, top, right, bottom);
            releaseUpdatingPresentation();
        }
    }

    @Override
    public void requestLayout() {
        SecondScreenPresentation presentation = m_presentation;
        m_updatingPresentation = presentation;
        if(null != presentation) {
            // Only the cursor view is laid out again, not the whole presentation.
            presentation.m_cursor.requestLayout();
            releaseUpdatingPresentation();
        }
    }
}
