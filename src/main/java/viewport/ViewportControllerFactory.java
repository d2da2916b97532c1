/*
 * Adapts the session's viewport calculator to the viewport2.ViewportController interface. create
 * builds the inner controller, wrapping the listener in an IOnChange, and returns an anonymous
 * controller that passes most calls straight to it. Points cross between the two sides as copies:
 * CtxPoint inside, Point2 outside. The wrapper keeps one piece of state of its own: the window
 * rectangle set by resizeDisplayView. Until that call runs, getWindowSize reports an origin of
 * zero.
 */
package viewport;

import android.graphics.Rect;

import app.geometry.Point2;
import app.geometry.Rect2;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.gui.IViewport;
import com.pelvaro.client.gui.IViewportController;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

import viewport2.ViewportController;

/**
 * Builds a viewport2.ViewportController on the session viewport calculator
 * (com.pelvaro.client.gui.ViewportController), reporting its changes to a ViewportListener.
 */
public final class ViewportControllerFactory {

    /**
     * Receives the wrapped callbacks. Every Point2 it gets is a fresh copy of the inner
     * controller's point.
     */
    public interface ViewportListener {
        /** @return true when the listener keeps the focus point across the change */
        boolean onPointChanged(Point2 pos);

        void onInfoChanged(ViewportInfo info, Point2 move);
    }

    private ViewportControllerFactory() {
    }

    public static ViewportController create(final ViewportListener listener, int maxZoomInScale,
                                            int viewportMoveMargin, int scaleUnits) {
        // A null listener is passed on as a null callback rather than wrapped. refresh checks for
        // null for the same reason.
        final IViewportController inner = com.pelvaro.client.gui.ViewportController.create(listener == null ? null
                : new com.pelvaro.client.gui.ViewportController.IOnChange() {
                    @Override
                    public boolean setFocusPoint(CtxPoint point) {
                        // The listener may move the focus point. It gets a Point2 copy, and
                        // whatever position it leaves there is written back into the CtxPoint the
                        // inner controller passed in.
                        Point2 pos = new Point2(point.x, point.y);
                        boolean kept = listener.onPointChanged(pos);
                        point.setLocation(pos.getX(), pos.getY());
                        return kept;
                    }

                    @Override
                    public void change(ViewportInfo viewportInfo, CtxPoint point) {
                        // This point is copied one way only, so nothing the listener does to it
                        // reaches the inner controller.
                        listener.onInfoChanged(viewportInfo, new Point2(point.x, point.y));
                    }
                }, maxZoomInScale, viewportMoveMargin, scaleUnits);
        return new ViewportController() {
            // The last rectangle given to resizeDisplayView, all zero until that call.
            private final Rect window = new Rect();

            @Override
            public int getScale() {
                return inner.getZoomScale();
            }

            @Override
            public Rect2 getContentSize() {
                CtxDimension size = inner.getSessionSize();
                return new Rect2(size.width, size.height);
            }

            @Override
            public Rect2 getWindowSize() {
                CtxDimension size = inner.getDisplayViewSize();
                // The origin comes from the stored window and the size from the inner controller.
                return new Rect2(window.left, window.top, size.width, size.height);
            }

            @Override
            public int getMaxZoom() {
                return inner.getMaxZoomScale();
            }

            @Override
            public Rect getViewport() {
                return inner.getViewport();
            }

            @Override
            public int scaleToView(int a) {
                return inner.convertToScaleUnits(a);
            }

            @Override
            public boolean zoomTo(int scale, int x, int y) {
                return inner.zoomTo(scale, x, y);
            }

            @Override
            public boolean resizeDisplayView(int left, int top, int right, int bottom) {
                window.set(left, top, right, bottom);
                // The inner controller takes only a width and height. For example, (10, 20, 810,
                // 620) passes 800 by 600, and the 10, 20 offset is kept only in window.
                return inner.resizeDisplayView(right - left, bottom - top);
            }

            @Override
            public void batchEnd() {
                inner.batchEnd();
            }

            /** Reports the current viewport again, unchanged. */
            @Override
            public void refresh() {
                // The listener gets a frozen snapshot of the inner controller with the fixed point
                // (-1, -1), not a point from a change.
                if (listener != null)
                    listener.onInfoChanged(IViewport.Impl.freeze(0, inner), new Point2(-1, -1));
            }

            @Override
            public boolean moveBy(int dx, int dy) {
                return inner.moveBy(dx, dy);
            }

            @Override
            public boolean moveTo(int scrollAreaLeft, int scrollAreaTop) {
                return inner.moveTo(scrollAreaLeft, scrollAreaTop);
            }

            @Override
            public void batchStart() {
                inner.batchStart();
            }

            @Override
            public boolean moveToShow(int left, int top, int right, int bottom, boolean modifySession, boolean artificial) {
                return inner.moveToShow(left, top, right, bottom, modifySession, artificial);
            }

            @Override
            public boolean resizeSession(int left, int top, int right, int bottom, boolean artificialUpdate) {
                // Only the width and height reach the inner controller, with false in place of
                // artificialUpdate. The offsets are not stored in window, so getWindowSize is
                // unaffected.
                return inner.resizeSession(right - left, bottom - top, false);
            }
        };
    }
}
