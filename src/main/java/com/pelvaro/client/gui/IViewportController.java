package com.pelvaro.client.gui;

import android.graphics.Rect;

import com.pelvaro.client.LogHelper;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.util.CtxBooleanSupplier;

/**
 * Non-UI controller for manipulating the viewport and the scale.
 */
public interface IViewportController extends IViewport {

    /**
     * Alignment constants. TOP and LEFT share 0, and BOTTOM and RIGHT share -2, so one value can
     * serve either axis.
     */
    static final int TOP = 0;
    static final int LEFT = 0;

    static final int CENTRE = -1;

    static final int BOTTOM = -2;
    static final int RIGHT = -2;

    /**
     * Common factory methods.
     */
    class Impl{
        public static IViewportController wrapWithNewZoomScaleBase(final IViewportController controller,
                                                                   final int base) {
            // The wrapper is returned only when the inner controller's scale base differs from the
            // requested one; otherwise the controller itself is returned unchanged.
            return controller.convertToScaleUnits(1) != base ? new ViewportControllerWrapper(controller) {

                /**
                 * The base of the inner controller scale units.
                 */
                private final int m_innerBase = controller.convertToScaleUnits(1);

                @Override
                public boolean zoomTo(final int zoomScale,
                                      final int centreX,
                                      final int centreY) {
                    // Only the zoom scale is rescaled here; the centre coordinates are passed
                    // through unchanged.
                    return controller.zoomTo(outerToInnerScale(zoomScale), centreX, centreY);
                }

                private int outerToInnerScale(final int zoomScale) {
                    // Integer division truncates. With an inner base of 100 and an outer base of
                    // 10, a zoom of 15 becomes 150; with an inner base of 10 and an outer base of
                    // 100, a zoom of 155 becomes 15, losing the 5.
                    return (m_innerBase * zoomScale) / base;
                }

                private int innerToOuterScale(final int zoomScale) {
                    // The inverse of outerToInnerScale. A round trip can lose precision when the
                    // bases do not divide evenly, so a getZoomScale result fed back into zoomTo
                    // may not restore the exact value.
                    return (base * zoomScale) / m_innerBase;
                }

                @Override
                public int convertToScaleUnits(final int unscaled) {
                    // This follows the outer base rather than the inner controller, so callers see
                    // one unit as base sub-units.
                    return base * unscaled;
                }

                @Override
                public int getZoomScale() {
                    return innerToOuterScale(controller.getZoomScale());
                }

                @Override
                public int getMaxZoomScale() {
                    return innerToOuterScale(controller.getMaxZoomScale());
                }
            } : controller;
        }

        public static IViewportController wrapWithLogging(final IViewportController controller, final LogHelper.ILogger logger) {

            // A null logger disables wrapping, so the returned object is the controller itself.
            return logger != null ? new ViewportControllerWrapper(controller) {

                @Override
                public boolean zoomTo(int zoomScale, int centreX, int centreY) {
                    // The scale is read from the inner controller, so it is reported in the inner
                    // controller's units.
                    logger.log("ViewportController.zoomTo(" + zoomScale + "," +
                            centreX + "," + centreY + ") before, viewport: " + getViewport().toString() +
                            ", scale: " + controller.getZoomScale());
                    final boolean res = controller.zoomTo(zoomScale, centreX, centreY);
                    logger.log("ViewportController.zoomTo() after, viewport: " + getViewport().toString() +
                            ", scale: " + controller.getZoomScale());
                    return res;
                }

                @Override
                public boolean moveBy(int dx, int dy) {
                    logger.log("ViewportController.moveBy(" + dx + "," + dy + ") before, viewport: " + getViewport().toString() +
                            ", scale: " + controller.getZoomScale());
                    final boolean res = controller.moveBy(dx, dy);
                    logger.log("ViewportController.moveBy() after, viewport: " + getViewport().toString() +
                            ", scale: " + controller.getZoomScale());
                    return res;
                }

                @Override
                public boolean moveTo(int viewTopLeftX, int viewTopLeftY) {
                    // Unlike the other calls, the before line here omits the scale.
                    logger.log("ViewportController.moveTo(" + viewTopLeftX + "," +
                            viewTopLeftY + "), viewport before: " + getViewport().toString());
                    final boolean res =  controller.moveTo(viewTopLeftX, viewTopLeftY);
                    logger.log("ViewportController.moveTo() after, viewport: " + getViewport().toString() +
                            ", scale: " + controller.getZoomScale());
                    return res;
                }

                @Override
                public boolean moveToShow(int sessionRectLeft, int sessionRectTop, int sessionRectRight, int sessionRectBottom, boolean horizontalAlignOnly, boolean show100 ) {
                    logger.log("ViewportController.moveToShow(" + sessionRectLeft + ","+ sessionRectTop +","+ sessionRectRight +","+ sessionRectBottom+","+ horizontalAlignOnly+","+ show100+"), viewport before: " + getViewport().toString());
                    final boolean res =  controller.moveToShow(sessionRectLeft, sessionRectTop, sessionRectRight, sessionRectBottom,horizontalAlignOnly, show100);
                    logger.log("ViewportController.moveToShow() after, viewport: " + getViewport().toString() +
                            ", scale: " + controller.getZoomScale());
                    return res;
                }

                @Override
                public boolean resizeDisplayView(int width, int height) {
                    logger.log("ViewportController.resizeDisplayView("+ width +"," + height + "), viewport before: " + getViewport().toString());
                    final boolean res =  controller.resizeDisplayView(width, height);
                    logger.log("ViewportController.resizeDisplayView() after, viewport: " + getViewport().toString() +
                            ", scale: " + controller.getZoomScale());
                    return res;
                }

                @Override
                public boolean resizeSession(int width, int height, boolean trigger) {
                    logger.log("ViewportController.resizeSession("+ width +"," + height + "," +trigger +"), viewport before: " + getViewport().toString());
                    final boolean res =  controller.resizeSession(width, height, trigger);
                    logger.log("ViewportController.resizeSession() after, viewport: " + getViewport().toString() +
                            ", scale: " + controller.getZoomScale());
                    return res;
                }

                @Override
                public void batchStart() {
                    logger.log("ViewportController.batchStart()");
                    controller.batchStart();
                }

                @Override
                public void batchEnd() {
                    logger.log("ViewportController.batchEnd()");
                    controller.batchEnd();
                }
            } : controller;
        }

        // Wraps the provided viewport controller with a controller that resets
        // the zoom of the viewport after a session resize.
        //
        // zoomResetOnChange is queried on each session resize; the zoom is
        // reset when it returns true now or returned true on the previous resize.
        public static IViewportController wrapWithZoomReset(
                final IViewportController viewportController,
                final CtxBooleanSupplier zoomResetOnChange) {
            // Each call creates a new wrapper with its own flag history, so two wrappers around
            // the same controller track resizes independently.
            return new ViewportControllerWrapper(viewportController) {
                private boolean m_previousResetZoomFlag;

                @Override
                public boolean resizeSession (final int width,
                                              final int height,
                                              final boolean trigger) {
                    // The inner resize runs first, so the zoom reset acts on the new session size.
                    boolean result = super.resizeSession(width, height, trigger);

                    // The supplier is queried exactly once per resize, and its value becomes the
                    // history for the next resize.
                    final boolean resetZoomFlag = zoomResetOnChange.getAsBoolean();
                    try {
                        // When the flag turns off, one more resize after the change still resets
                        // the zoom.
                        if (resetZoomFlag || m_previousResetZoomFlag) {
                            // reset the zoom when the flag is set now or was set on the previous resize
                            result = zoomTo(0, 0, 0) || result;
                        }
                    } finally {
                        // This runs in finally, so the flag history is updated even if zoomTo
                        // throws.
                        m_previousResetZoomFlag = resetZoomFlag;
                    }
                    return result;
                }                                                    ;
            };
        }

        // this function mirrors wrapWithZoomReset but it instead hardcodes the
        // new zoom value to 100% whenever zoomResetOnChange returns true.
        public static IViewportController wrapWithZoomResetForCasting(
                final IViewportController viewportController,
                final CtxBooleanSupplier zoomResetOnChange) {
            return new ViewportControllerWrapper(viewportController) {

                @Override
                public boolean resizeSession(final int width,
                                             final int height,
                                             final boolean trigger) {
                    // Here no flag history is kept, so only the current supplier value decides
                    // whether the zoom is reset.
                    boolean result = super.resizeSession(width, height, trigger);
                    if(zoomResetOnChange.getAsBoolean()) {
                        // The zoom result replaces the resize result instead of being combined
                        // with it, so a view change made by the resize alone is not reported.
                        result = zoomTo(100, 0, 0);
                    }
                    return result;
                }
            };
        }

        /**
         * Wraps the viewport controller
         */
        protected static abstract class ViewportControllerWrapper implements IViewportController {
            /**
             * Base class that forwards every call to the inner controller. Subclasses override
             * only the calls they change.
             */
            protected final IViewportController m_innerViewportController;

            protected ViewportControllerWrapper(final IViewportController innerViewportController) {
                m_innerViewportController = innerViewportController;
            }

            @Override
            public boolean zoomTo(final int zoomScale, final int sessionX, final int sessionY) {
                return m_innerViewportController.zoomTo (zoomScale, sessionX, sessionY) ;
            }

            @Override
            public Rect getViewport() {
                return m_innerViewportController.getViewport();
            }

            /**
             * Get maximum zoom scale.
             * @return maximum zoom scale for -current session- setting - being able to show say 50%-200% of desktop.
             */
            @Override
            public int getMaxZoomScale() {
                return m_innerViewportController.getMaxZoomScale();
            }

            /**
             * Move to a different view top-left coordinate.
             * @return true if the viewport is moved.
             */
            @Override
            public boolean moveTo(int viewTopLeftX, int viewTopLeftY) {
                return m_innerViewportController.moveTo(viewTopLeftX, viewTopLeftY);
            }

            @Override
            public void clearFocusArea() {
                m_innerViewportController.clearFocusArea();
            }

            @Override
            public void batchStart() {
                m_innerViewportController.batchStart();
            }

            /**
             * Converts integral amount to consist with the viewport scaling.
             * Some coordinates and sizes are being represented as whole numbers of lesser units of 1% of the scale.
             * When the actual representation such numbers is needed not taking into account the scale, we need to convert
             * those.
             * CAUTION: This function is not meant to convert display view coordinates into the session and back.
             * Use ViewportInfo for this.
             *
             * @param unscaled unscaled integral count of units.
             * @return converted value.
             */
            @Override
            public int convertToScaleUnits(final int unscaled) {
                return m_innerViewportController.convertToScaleUnits(unscaled);
            }

            /**
             * @return current zoom as percentage, in integral base units
             */
            @Override
            public int getZoomScale() {
                return m_innerViewportController.getZoomScale();
            }

            @Override
            public CtxDimension getDisplayViewSize() {
                return m_innerViewportController.getDisplayViewSize();
            }

            @Override
            public boolean resizeSession (final int newSessionWidth,
                                          final int newSessionHeight,
                                          final boolean trigger) {
                return m_innerViewportController.resizeSession(newSessionWidth, newSessionHeight, trigger);
            }

            @Override
            public boolean moveToShow (final int sessionRectLeft,
                                       final int sessionRectTop, final int sessionRectRight, final int sessionRectBottom,
                                       final boolean horizontalAlignOnly,
                                       final boolean show100) {
                return m_innerViewportController.moveToShow (sessionRectLeft, sessionRectTop, sessionRectRight, sessionRectBottom, horizontalAlignOnly, show100);
            }

            @Override
            public boolean resizeDisplayView (final int newWidth, final int newHeight) {
                return m_innerViewportController.resizeDisplayView (newWidth, newHeight);
            }

            @Override
            public CtxDimension getSessionSize() {
                return m_innerViewportController.getSessionSize();
            }

            /**
             * @param dx          differential change of the view rect left in display view units.
             * @param dy          differential change of the view rect top in display view units.
             *
             * @return true if the viewport is changed by the call.
             */
            @Override
            public boolean moveBy(final int dx, final int dy) {
                return m_innerViewportController.moveBy(dx, dy);
            }

            @Override
            public void batchEnd() {
                m_innerViewportController.batchEnd();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Zoom scale

    /**
     * At the given display view coordinates, set the zoom to the given percent.
     * @return true if the view changed as a result of the method call, false otherwise.
     */
    boolean zoomTo(int zoomPercent, int centreDisplayViewX, int centreDisplayViewY);

    ////////////////////////////////////////////////////////////////////////////////////////
    // Moving / panning

    /**
     * Move to a different view top-left coordinate.
     * @return true if the viewport is moved.
     */
    boolean moveTo(int viewTopLeftX, int viewTopLeftY);

    /**
     * @param dx differential change of the view rect left in display view units.
     * @param dy differential change of the view rect top in display view units.
     * @return true if the viewport is changed by the call.
     */
    boolean moveBy(int dx, int dy);

    void clearFocusArea();

    /**
     * Move the viewport to show the given session rectangle.
     * Does not perform a change if everything is already shown.
     * As much as possible entire region will be shown, preference is given to what falls under the top left corner
     * @param sessionRectLeft screen coordinates of the rectangle left
     * @param sessionRectTop screen coordinates of the rectangle top
     * @param sessionRectRight screen coordinates of the rectangle right
     * @param sessionRectBottom screen coordinates of the rectangle bottom
     * @param hAlignOnly only horizontal alignment is permitted. e.g. do not switch to 100% zoom for exact fit. But zoom-to-fit is permitted.
     * @param show100 exceptional case where simply showing 100% is preferable to fitting by shrinking
     *
     * @return true if the viewport is changed, otherwise false
     */
    boolean moveToShow(int sessionRectLeft, int sessionRectTop, int sessionRectRight, int sessionRectBottom, boolean hAlignOnly, boolean show100);

    /**
     * Change the size of the display view.
     * It is as if the user changed the size of the window / display.
     * It is expected the display will stay under the same content as much as possible and in maximum zoom as much as possible.
     */
    boolean resizeDisplayView(int newWidth, int newHeight);

    /**
     * Completely changes the session size to the absolute new value.
     */
    boolean resizeSession(int newSessionWidth, int newSessionHeight, boolean trigger);

    void batchStart();

    void batchEnd();
}
