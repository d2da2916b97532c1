/*
 * Turns pinch gestures into zoomTo calls on the viewport controller. The scale at gesture start is
 * saved, and each onScale multiplies it by the detector's factor so the zoom follows the whole
 * pinch. The zoom centre is the cursor's location while the cursor view is visible, otherwise the
 * pinch focus.
 */
package com.pelvaro.client.gui;

import android.view.ScaleGestureDetector;
import android.view.View;

import com.pelvaro.client.graphics.CtxPoint;

/**
 * Handle UI scale operations. Pinching on a touch screen gets translated into an onScale event.
 */
public class ViewportScaleController implements ScaleGestureDetector.OnScaleGestureListener {
    private final IViewportController m_viewportController;
    private final IICACanvas.ICursorLocation m_cursorLocation;
    private final View m_cursor;
    private final CtxPoint m_localCursorLocation = new CtxPoint();

    /**
     * Integer zoom scale read in onScaleBegin; the base for every onScale of that gesture.
     */
    private int m_onScaleBeginZoomFactor;

    public ViewportScaleController(IViewportController viewportController, IICACanvas.ICursorLocation cursorLocation, View cursor) {
        this.m_viewportController = viewportController;
        this.m_cursorLocation = cursorLocation;
        this.m_cursor = cursor;
    }

    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        int scaleFocusX, scaleFocusY;
        if (m_cursor.getVisibility() == View.VISIBLE) {
            // Copied into a reused point so onScale allocates nothing per event.
            m_cursorLocation.copyTo(m_localCursorLocation);
            scaleFocusX = m_localCursorLocation.x;
            scaleFocusY = m_localCursorLocation.y;
        } else {
            scaleFocusX = (int)scaleGestureDetector.getFocusX();
            scaleFocusY = (int)scaleGestureDetector.getFocusY();
        }

        // E.g. a start scale of 200 and factor 1.5 requests zoomTo(300); the result is cast to
        // int, so it truncates.
        m_viewportController.zoomTo((int) (m_onScaleBeginZoomFactor * scaleGestureDetector.getScaleFactor()), scaleFocusX, scaleFocusY);
        // Returning false tells the detector not to reset its reference span, so the next factor
        // is still measured from the gesture start, matching the saved base scale.
        return false;
    }

    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        m_onScaleBeginZoomFactor = m_viewportController.getZoomScale();
        // Returning true accepts the gesture so onScale events follow.
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }
}
