package com.pelvaro.client.gui;

import com.pelvaro.client.LogHelper;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.client.util.IFlagSet;

/**
 * Abstraction for the canvas of the session.
 *
 * @see ICACanvas for an exemplary implementation of this interface
 * @see #getViewport()
 * @see #getCursor()
 */
public interface IICACanvas extends IFlagSet {

    /**
     * State flag (bool) that is used to indicate if the background within the session canvas is visible.
     */
    static final int BACKGROUND_IS_VISIBLE = 0x40000000;
    /**
     * State flag (bool) that is used to indicate if there is an overlay visible.
     */
    static final int OVERLAY_IS_VISIBLE = 0x80000000;
    /**
     * State value used for capturing the screen.
     */
    static final int CAPTURE_SCREEN = 0x01FFFFFF;
    /**
     * State flag (bool) that is used for continuous capture.
     */
    static final int CONTINUOUS_CAPTURE = 0x02000000;
    /**
     * State flag (bool) that is used to specify that the canvas should hold its current frame.
     */
    static final int HOLD_CURRENT_FRAME = 0x04000000;
    /**
     * State flag (bool) that is used to request showing the next frame while the current frame is held.
     */
    static final int SHOW_NEXT_FRAME = 0x08000000;
    /**
     * State flag(bool) that is used to specify whether the cursor is currently showing a magnification.
     */
    static final int CURSOR_IS_MAGNIFIED = 0x10000000;
    /**
     * State flag(bool) that is used to specify whether the device is docked or not.
     */
    static final int DEVICE_IS_DOCKED = 0x20000000;


    /**
     * Writes the current cursor position into a caller-supplied point rather than allocating a new
     * one.
     */
    public static interface ICursorLocation {

        public void copyTo(final CtxPoint location);
    }

    /**
     * The abstraction of the CanvasFlipChain.
     * <p/>
     * The canvas flip is used to render pixel data to the canvas.
     */
    public static interface IFlipChainFrameBuffer {

        /**
         * Actual implementation of the interface.
         */
        public static class Impl {

            /**
             * Decorates the given flip chain frame buffer with logging for all of its methods.
             *
             * @param flipChainFrameBuffer the decorated frame buffer
             * @return the wrapped frame buffer
             */
            public static IFlipChainFrameBuffer wrapWithLogging(final IFlipChainFrameBuffer flipChainFrameBuffer) {
                // Logs at the start and end of each draw pass. It does not change the
                // acquire/release pairing of the wrapped buffer.
                return new IFlipChainFrameBuffer() {

                    @Override
                    public IReadFrameBuffer beginDrawToScreen(final boolean drawOnlyMostRecentFrame) {
                        LogHelper.i(18L, "LVB --> SCREEN START");
                        return flipChainFrameBuffer.beginDrawToScreen(drawOnlyMostRecentFrame);
                    }

                    @Override
                    public void endDrawToScreen() {
                        LogHelper.i(2L, "LVB --> SCREEN DONE");
                        flipChainFrameBuffer.endDrawToScreen();
                    }
                };
            }
        }

        /**
         * Acquires the frame buffer to draw to the screen; it is released again by endDrawToScreen().
         *
         * @param drawOnlyMostRecentFrame a flag that indicates whether only the most recent frame should be drawn
         * @return the frame buffer to read from
         */
        IReadFrameBuffer beginDrawToScreen(final boolean drawOnlyMostRecentFrame);

        /**
         * Releases the frame buffer acquired by beginDrawToScreen().
         */
        void endDrawToScreen();
    }


    /**
     * Returns the cursor location source passed to the canvas on construction.
     */
    ICursorLocation getCursor();

    /**
     * Gets the flip chain frame buffer object.
     *
     * @return Flip chain frame buffer.
     */
    IFlipChainFrameBuffer getFlipChain();

    /**
     * Never null in ICACanvas: it starts as the shared null viewport.
     */
    ViewportInfo getViewport();

}
