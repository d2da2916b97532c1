/*
 * Tracks which session-space rectangle of the remote session is shown in the display view, along
 * with the display size, session size and zoom scale, and reports changes to an IOnChange
 * callback. Moves, zooms and resizes are handed to IViewportCalculator.Impl helpers, with this
 * controller or a focus-tracking wrapper as the calculator whose setViewport records the window,
 * recomputes the scale and sets change flags. Each move, zoom and resize call then ends in
 * callbackOnChange, which passes the flags and focus point to the callback and resets them. The
 * wrapper also re-maps the display-space focus point so it follows the same session location
 * across the change.
 */
package com.pelvaro.client.gui;

import android.graphics.Rect;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.util.IFlagSet;

public class ViewportController implements IViewportController, IViewportCalculator {
    private final IOnChange m_onChange;
    private final Rect m_rcWindow = new Rect();
    private final int m_viewportMoveMargin;
    private final int m_scaleUnits;
    private final int m_maxZoomInScale;
    private final CtxDimension m_sessionSize = new CtxDimension();
    private final CtxDimension m_imageViewSize = new CtxDimension();
    private final IViewportCalculator m_focusPointCheckingWrapper = new IViewportCalculator.Impl.ViewportWrapper(this) {
        @Override
        public void setViewport(int left, int top, int right, int bottom) {
            // m_focusPoint is handed to the callback; only when it returns true is the point
            // re-mapped, otherwise the viewport is applied as is.
            if (!m_onChange.setFocusPoint(m_focusPoint)) {
                m_innerViewportCalculator.setViewport(left, top, right, bottom);
            } else {
                int horizontalFocusBeforeChange = m_focusPoint.x;
                int verticalFocusBeforeChange = m_focusPoint.y;
                // Display-to-session conversion using the old window and scale: divide by zoom,
                // round, add the window origin. E.g. x 300 at scale 2.0 with left 100 gives 250.
                int logicalHorizontalFocusBeforeChange = (int) (horizontalFocusBeforeChange / m_zoomScaleF + .5 + m_rcWindow.left);
                int logicalVerticalFocusBeforeChange = (int) (verticalFocusBeforeChange / m_zoomScaleF + .5 + m_rcWindow.top);

                // Compared against the requested bounds, which are not yet applied.
                boolean horizontalFocusOutOfView = logicalHorizontalFocusBeforeChange < left || logicalHorizontalFocusBeforeChange > right;
                boolean verticalFocusOutOfView = logicalVerticalFocusBeforeChange < top || logicalVerticalFocusBeforeChange > bottom;
                // Must sit between the two conversions, because it replaces m_rcWindow and
                // m_zoomScaleF: the conversion above needs the old values, the one below the new
                // ones.
                m_innerViewportCalculator.setViewport(left, top, right, bottom);

                // Calculate the new focus point and store it in m_focusPoint.
                int horizontalFocusAfterChange;
                int verticalFocusAfterChange;
                // If the old focus leaves the new window and moveToShow left a positive default
                // centre, the focus jumps to that centre.
                if ((horizontalFocusOutOfView || verticalFocusOutOfView) && m_focusPointDefaultX > 0 && m_focusPointDefaultY > 0) {
                    // Session-to-display conversion with the new window and scale, e.g. default x
                    // 400, new left 300, scale 1.5 gives 150.
                    horizontalFocusAfterChange = (int) (0.5 + (m_focusPointDefaultX - m_rcWindow.left) * m_zoomScaleF);
                    verticalFocusAfterChange = (int) (0.5 + (m_focusPointDefaultY - m_rcWindow.top) * m_zoomScaleF);
                } else {
                    // Each axis separately: one whose focus left the window snaps to the view
                    // centre, the other keeps its session location at its new display position.
                    horizontalFocusAfterChange = horizontalFocusOutOfView ? m_imageViewSize.width / 2 :
                                                    (int) (0.5 + (logicalHorizontalFocusBeforeChange - m_rcWindow.left) * m_zoomScaleF);

                    verticalFocusAfterChange = verticalFocusOutOfView ? m_imageViewSize.height / 2 :
                                                    (int) (0.5 + (logicalVerticalFocusBeforeChange - m_rcWindow.top) * m_zoomScaleF);
                }
                m_focusPoint.setLocation(horizontalFocusAfterChange, verticalFocusAfterChange);
            }
        }


        @Override
        public Rect getViewport() {
            return m_innerViewportCalculator.getViewport();
        }

        @Override
        public int getZoomScale() {
            return m_innerViewportCalculator.getZoomScale();
        }
    };
    /**
     * Display-space focus sent with each change; reset to (-1,-1) by callbackOnChange after every
     * call.
     */
    private final CtxPoint m_focusPoint = new CtxPoint(-1, -1);
    private float m_zoomScaleF = Float.POSITIVE_INFINITY;
    /**
     * Integer scale, i.e. the float scale times m_scaleUnits; MAX_VALUE stands until the first
     * setViewport.
     */
    private int m_zoomScale = Integer.MAX_VALUE;
    /**
     * Pending change bits: 1 scale changed, 2 viewport set, 4 display size changed; reset in
     * callbackOnChange.
     */
    private int m_changeFlags = 0;

    /**
     * Session-space centre of the latest moveToShow target, used by the wrapper as a focus
     * fallback and zeroed at the end of moveToShow.
     */
    private int m_focusPointDefaultX;
    private int m_focusPointDefaultY;
    /**
     * False between batchStart and batchEnd; moveToShow and resizeDisplayView then bypass the
     * wrapper and leave the default centre untouched.
     */
    private boolean m_focusPointTracking = true;

    private ViewportController(IOnChange onChange, int maxZoomInScale, int viewportMoveMargin, int scaleUnits) {
        m_onChange = onChange;
        m_maxZoomInScale = maxZoomInScale;
        m_viewportMoveMargin = viewportMoveMargin;
        m_scaleUnits = scaleUnits;
    }

    /**
     * A null callback becomes a no-op whose setFocusPoint returns false, so the focus point is
     * never re-mapped.
     */
    public static IViewportController create(IOnChange onChange, int maxZoomInScale, int viewportMoveMargin, int scaleUnits) {
        return new ViewportController(onChange == null ? s_nullOnChange : onChange, maxZoomInScale, viewportMoveMargin, scaleUnits);
    }

    /**
     * The callback fires only when viewportChange is true, but flags and focus point are cleared
     * either way so nothing carries into the next call.
     */
    private boolean callbackOnChange(boolean viewportChange) {
        if (viewportChange) {
            m_onChange.change(IViewport.Impl.freeze(m_changeFlags, this), m_focusPoint);
        }
        m_changeFlags = 0;
        m_focusPoint.setLocation(-1, -1);
        return viewportChange;
    }

    @Override
    public boolean zoomTo(int zoomScale, int focusX, int focusY) {
        return callbackOnChange(IViewportCalculator.Impl.requestZoom(zoomScale, focusX, focusY, this));
    }

    @Override
    public boolean moveBy(int distanceX, int distanceY) {
        return callbackOnChange(IViewportCalculator.Impl.requestScroll(distanceX, distanceY, this));
    }

    @Override
    public boolean moveTo(int left, int top) {
        return callbackOnChange(IViewportCalculator.Impl.requestMove(left, top, this));
    }

    @Override
    public void clearFocusArea() {
    }

    @Override
    public boolean moveToShow(int left, int top, int right, int bottom, boolean addMargin, boolean zoomToFit) {
        boolean viewportChange = false;

        if (m_focusPointTracking) {
            m_focusPointDefaultX = (left + right) / 2;
            m_focusPointDefaultY = (top + bottom) / 2;
        }

        // Widens each side by m_viewportMoveMargin, clamped to the session: margin 20 turns left
        // 10 into 0 and, in an 800-wide session, right 790 into 800.
        if (addMargin) {
            left = left < m_viewportMoveMargin ? 0 : left - m_viewportMoveMargin;
            top = top < m_viewportMoveMargin ? 0 : top - m_viewportMoveMargin;
            right = m_sessionSize.width - right < m_viewportMoveMargin ? m_sessionSize.width : right + m_viewportMoveMargin;
            bottom = m_sessionSize.height - bottom < m_viewportMoveMargin ? m_sessionSize.height : bottom + m_viewportMoveMargin;
        }

        IViewportCalculator viewportCalculator = m_focusPointTracking ? m_focusPointCheckingWrapper : this;
        // When the fit or focus request returns false, the wrapper still runs with the current
        // window so the focus point is recomputed against the new default centre.
        if (zoomToFit ?
            !IViewportCalculator.Impl.requestToFit(left, top, right, bottom, viewportCalculator) :
            !IViewportCalculator.Impl.requestFocus(left, top, right, bottom, viewportCalculator))
        {
            if (m_focusPointTracking) {
                m_focusPointCheckingWrapper.setViewport(m_rcWindow.left, m_rcWindow.top, m_rcWindow.right, m_rcWindow.bottom);
            }
        }

        m_focusPointDefaultX = m_focusPointDefaultY = 0;
        return callbackOnChange(m_changeFlags != 0 || viewportChange);
    }

    @Override
    public boolean resizeDisplayView(int w, int h) {
        if (m_imageViewSize.width != w || m_imageViewSize.height != h) {
            m_changeFlags = 4;
            m_imageViewSize.width = w;
            m_imageViewSize.height = h;
        }

        // Skipped until a window exists; the view size is turned into session units with the
        // current scale, e.g. 1080 px at 1.5 gives 720.
        if (m_rcWindow.width() > 0) {
            int width = (int)(w / m_zoomScaleF);
            int height = (int)(h / m_zoomScaleF);
            IViewportCalculator.Impl.requestResize(width, height, m_focusPointTracking ? m_focusPointCheckingWrapper : this);
        }
        return callbackOnChange(m_changeFlags != 0);
    }

    @Override
    public boolean resizeSession(int w, int h, boolean zoomToFit) {
        boolean viewportChange = m_rcWindow.width() == 0; // Window size is not initialized yet.
        m_sessionSize.width = w;
        m_sessionSize.height = h;
        // On the first call the window is still empty, so a change is reported even if
        // reinitializeViewport returns false.
        return callbackOnChange(IViewportCalculator.Impl.reinitializeViewport(zoomToFit, this) || viewportChange);
    }

    @Override
    public void batchStart() {
        m_focusPointTracking = false;
    }

    @Override
    public void batchEnd() {
        m_focusPointTracking = true;
    }

    @Override
    public CtxDimension getDisplayViewSize() {
        return m_imageViewSize;
    }

    @Override
    public CtxDimension getSessionSize() {
        return m_sessionSize;
    }

    @Override
    public Rect getViewport() {
        return m_rcWindow;
    }

    @Override
    public int convertToScaleUnits(int i) {
        // Scale values are stored as factor times m_scaleUnits, e.g. factor 2 with 100 units is
        // 200.
        return i * m_scaleUnits;
    }

    @Override
    public int getZoomScale() {
        return m_zoomScale;
    }

    @Override
    public int getMaxZoomScale() {
        return convertToScaleUnits(m_maxZoomInScale);
    }

    @Override
    public void setViewport(int left, int top, int right, int bottom) {
        m_rcWindow.left = left;
        m_rcWindow.top = top;
        m_rcWindow.right = right;
        m_rcWindow.bottom = bottom;
        // Set on every call, even when the bounds are unchanged.
        m_changeFlags = IFlagSet.Impl.set(m_changeFlags, 2, true);

        m_zoomScaleF = IViewport.Impl.getZoomScaleF(this);
        // Truncated: a float scale of 1.999 with 100 units gives 199.
        int zoomScale = (int)(m_zoomScaleF * m_scaleUnits);
        if (zoomScale != m_zoomScale) {
            m_zoomScale = zoomScale;
            // The scale bit is raised only when the integer scale actually differs.
            m_changeFlags = IFlagSet.Impl.set(m_changeFlags, 1, true);
        }
    }

    /**
     * setFocusPoint receives the focus point object and its boolean decides whether the focus is
     * re-mapped; change receives the viewport info and focus point after a reported change.
     */
    public interface IOnChange {
        boolean setFocusPoint(CtxPoint point);

        void change(ViewportInfo viewportInfo, CtxPoint point);
    }

    private static final IOnChange s_nullOnChange = new IOnChange() {
        @Override
        public boolean setFocusPoint(CtxPoint point) {
            return false;
        }

        @Override
        public void change(ViewportInfo viewportInfo, CtxPoint point) {
        }
    };
}
