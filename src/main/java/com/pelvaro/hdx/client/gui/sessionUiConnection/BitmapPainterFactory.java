/*
 * Chooses and defines the painter that draws a decoded session frame onto an Android Canvas.
 * createPainter returns ManualCachePainter when ResizingUtil reports skip-once, and
 * DefaultBitmapPainter otherwise. For the default painter, applyZoomAndClip fills the caller's
 * clip rect and scales the canvas by the viewport zoom. paintFrame then collects tiles through
 * FrameBitmapConverter.collectFrame and the reader, draws each tile, and releases them all.
 * isValidBitmap lets callers skip frames whose size does not match the session.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.resizingExperience.ManualCachePainter;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingUtil;
import com.pelvaro.util.LogFacade;

public class BitmapPainterFactory {
    /**
     * The flag is read on every call, so each painter reflects the flag's value at the moment it
     * was created.
     */
    public static BitmapPainter createPainter(){
        return ResizingUtil.Companion.isSkipOnce()
                ? new ManualCachePainter()
                : new DefaultBitmapPainter();
    }

    public interface BitmapPainter {
        boolean applyZoomAndClip(Rect clipBounds, Canvas canvas, ViewportAccess sessionViewport);
        boolean paintFrame(Canvas canvas, Paint paint, IcaBitmapReader reader, BitmapTileCursor bitmapInfo);
        boolean isValidBitmap(BitmapInfo bitmapInfo);
        void setLabel(String label);
    }

    public static class DefaultBitmapPainter implements BitmapPainter {

        protected String label = "";

        @Override
        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public boolean applyZoomAndClip(Rect clipBounds, Canvas canvas, ViewportAccess sessionViewport) {
            final ViewportInfo viewportInfo = sessionViewport.getViewportInfo();
            if (viewportInfo == null) {
                return false;
            }
            float zoom = viewportInfo.getZoomFactor();
            if (!clipToBounds(canvas, clipBounds)) {
                return false;
            }
            // Scales uniformly; for example, a zoom of 2 draws each session pixel as 2x2 canvas
            // pixels.
            canvas.scale(zoom, zoom);
            return true;
        }

        @Override
        public boolean isValidBitmap(BitmapInfo bitmapInfo) {
            if (bitmapInfo == null) {
                LogFacade.logVerbose("ICABitmapPainter", "validate bitmapInfo: bitmapInfo is null");
                return false;
            }
            return bitmapInfo.matchSessionSize();
        }

        @Override
        public boolean paintFrame(Canvas canvas, Paint paint, IcaBitmapReader reader, BitmapTileCursor viewport) {
            // A null cursor makes buildFrame return null, and drawFrame then reports false.
            IcaBitmap nearFrame = buildFrame(reader, viewport);
            return drawFrame(canvas, nearFrame, paint);
        }

        public boolean drawFrame(Canvas canvas, IcaBitmap nearFrame, Paint paint) {
            if (nearFrame == null)
                return false;
            drawBitmaps(canvas, nearFrame, paint);
            // The tile bitmaps are released right after drawing, so a frame object cannot be
            // painted a second time.
            recycleBitmaps(nearFrame);
            return true;
        }

        protected void drawBitmaps(Canvas canvas, IcaBitmap nearFrame, Paint paint) {
            for (RecyclableBitmap rect : nearFrame.getPendingRects()) {
                // Each tile has its own try block, so one failing tile is logged with its offset
                // and the remaining tiles are still drawn.
                try {
                    rect.draw(canvas, paint);
                } catch (RuntimeException ex) {
                    String str = "offsetX:" + rect.getX() + ";  offsetY:" + rect.getY();
                    LogFacade.logInfo("drawBitmap Critical Err", str + ", exception: " + ex.getMessage());
                }
            }
        }

        protected boolean clipToBounds(Canvas canvas, Rect clipBounds) {
            return canvas.getClipBounds(clipBounds);
        }

        /**
         * Releases every pending tile, including any whose draw threw.
         */
        protected void recycleBitmaps(IcaBitmap nearFrame) {
            for (RecyclableBitmap rect : nearFrame.getPendingRects()) {
                rect.release();
            }
        }

        protected IcaBitmap buildFrame(IcaBitmapReader reader, BitmapTileCursor bitmapInfo) {
            return FrameBitmapConverter.collectFrame(reader, bitmapInfo);
        }
    }
}
