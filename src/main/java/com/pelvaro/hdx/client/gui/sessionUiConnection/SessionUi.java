/*
 * Declares what a session display offers drawing code: the cursor listener, the FlipChain that
 * hands out frame buffers, the bitmap reader and the viewport, on top of the IntFlags flag word.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import app.geometry.Point2;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.IntFlags;

public interface SessionUi extends IntFlags {
    CursorListener getCursor();

    FlipChain getFlipChain();

    IcaBitmapReader getIcaBitmapReader();

    ViewportInfo getViewport();

    /**
     * Drawing code brackets its work with beginDraw and endDraw; the reference-counted chain in
     * MobileSessionCanvas releases its buffer only when the count returns to zero.
     */
    public static interface FlipChain {
        public IReadFrameBuffer beginDraw(boolean flag);

        public void endDraw();

        public static class FlipChainLogging {
            /**
             * Logs before each call, then forwards it unchanged, including the buffer that
             * beginDraw returns.
             */
            public static FlipChain wrapWithLogging(final FlipChain flipChain) {
                return new FlipChain(){

                    @Override
                    public void endDraw() {
                        LogHelper.info(2L, "LVB --> SCREEN DONE");
                        flipChain.endDraw();
                    }

                    @Override
                    public IReadFrameBuffer beginDraw(boolean flag) {
                        LogHelper.info(18L, "LVB --> SCREEN START");
                        return flipChain.beginDraw(flag);
                    }
                };
            }
        }

    }

    public static interface CursorListener {
        public void onCursorChanged(Point2 point);
    }

}
