/*
 * Turns the current frame buffer's pixels into drawable bitmap tiles. The expected order is:
 * openFrame begins a draw on the FlipChain and wraps the base pixels and the session size in a
 * BitmapInfo. decodeFrame maps the canvas clip into image coordinates and returns a
 * BitmapTileCursor. collectFrame repeatedly calls createDecoder until the cursor is exhausted.
 * close ends the draw. openFrame has already called beginDraw even when it returns null, so close
 * is the matching step in that case too.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.util.LogFacade;

public class FrameBitmapConverter implements IcaBitmapReader {

    /**
     * Not final; a source set through setFrameBufferSource takes effect at the next openFrame or
     * close.
     */
    SessionUi.FlipChain frameBufferSource;

    public FrameBitmapConverter(SessionUi.FlipChain frameBufferSource) {
        this.frameBufferSource = frameBufferSource;
    }

    /**
     * The loop ends only because createDecoder always moves the cursor, either by advance or by
     * skipToEnd. Null slices are skipped, so a frame can hold fewer tiles than cursor steps. A
     * null cursor gives null; otherwise the result is a frame, possibly with no tiles.
     */
    public static IcaBitmap collectFrame(IcaBitmapReader reader, BitmapTileCursor bitmapMapper) {
        if (bitmapMapper == null) {
            return null;
        }
        IcaBitmap frame = new IcaBitmap(bitmapMapper.getWidth(), bitmapMapper.getHeight(), bitmapMapper.getBitmapInfo().getSessionWidth(), bitmapMapper.getBitmapInfo().getSessionHeight());
        while (bitmapMapper.hasNext()) {
            RecyclableBitmap slice = reader.createDecoder(bitmapMapper);
            if (slice != null)
                frame.getPendingRects().add(slice);
        }
        return frame;
    }

    /**
     * Reads width x height pixels starting at startIndex, with padding as the row stride. Returns
     * null for a zero dimension or when Bitmap creation throws one of the caught exceptions, which
     * are logged. setHasAlpha(false) marks the bitmap as opaque.
     */
    private Bitmap createBitmap(int[] pixels, int startIndex, int padding, int width, int height) {
        if (width == 0 || height == 0) {
            return null;
        }
        try {
            Bitmap drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawBitmap.setHasAlpha(false);
            drawBitmap.setPixels(pixels, startIndex, padding, 0, 0, width, height);
            return drawBitmap;
        } catch (ArrayIndexOutOfBoundsException ex) {
            // This is the index of the first pixel of the last row. For example, height 100,
            // stride 1024 and start 50 give 99*1024+50 = 101426.
            int lastScanline = (height - 1) * padding + startIndex;
            LogFacade.logThrowable("drawBitmap Critical Err", "Canvas.drawBitmap() failed: , colors.length=" + pixels.length + ", lastscanline=" + lastScanline + ", offset=" + startIndex + ", stride=" + padding + ", width=" + width + ", height=" + height, ex);
        } catch (IllegalArgumentException ex) {
            LogFacade.logInfo("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + padding + ";   colors.size:" + pixels.length);
        } catch (IllegalStateException ex) {
            LogFacade.logInfo("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + padding + ";   colors.size:" + pixels.length);
        }
        return null;
    }

    private RecyclableBitmap toBitmapSlice(BitmapTileCursor bitmapInfo, int startIndex) {
        Bitmap nextBitmap = createBitmap(bitmapInfo.getBitmapInfo().getPixels(), startIndex, bitmapInfo.getStride(), bitmapInfo.getTileWidth(), bitmapInfo.getTileHeight());
        if (nextBitmap == null) {
            return null;
        }
        return new RecyclableBitmap(nextBitmap, bitmapInfo.getDrawX(), bitmapInfo.getDrawY());
    }

    @Override
    public RecyclableBitmap createDecoder(BitmapTileCursor bitmapInfo) {
        RecyclableBitmap decoder;
        // A wrapping cursor is turned into a single tile from its base index and then consumed at
        // once. Otherwise one tile is cut per advance.
        if (bitmapInfo.isWrap()) {
            int baseIndex = bitmapInfo.getBaseIndex();
            decoder = toBitmapSlice(bitmapInfo, baseIndex);
            bitmapInfo.skipToEnd();
        } else {
            int index = bitmapInfo.getIndex();
            decoder = toBitmapSlice(bitmapInfo, index);
            bitmapInfo.advance();
        }
        return decoder;
    }

    @Override
    public BitmapInfo openFrame(ViewportInfo viewportInfo, boolean forPaint) {
        IReadFrameBuffer frame = frameBufferSource.beginDraw(forPaint);
        int[] pixels = frame.getBasePixels();
        if (pixels == null) {
            return null;
        }
        int imageWidth = frame.getWidth();
        int imageHeight = frame.getHeight();
        int sessionWidth = viewportInfo.getSessionSize().width();
        int sessionHeight = viewportInfo.getSessionSize().height();
        return new BitmapInfo(pixels, imageWidth, imageHeight, sessionWidth, sessionHeight);
    }

    @Override
    public BitmapTileCursor decodeFrame(BitmapInfo bitmapInfo, Canvas canvas, Rect viewport, int maxSize, ViewportAccess sessionViewport, boolean sync, int syncMaxThreshold) {
        if (bitmapInfo == null)
            return null;
        ViewportInfo viewportInfo = sessionViewport.getViewportInfo();
        ViewportInfo.ImmutableRect displayView = viewportInfo.getViewportRect();
        float zoomFactor = viewportInfo.getZoomFactor();
        // Converts canvas pixels to session pixels by dividing by the zoom and rounding to
        // nearest. For example, left 301 at zoom 2 gives (int)(150.5+0.5) = 151.
        int left = (int) ((float) viewport.left / zoomFactor + 0.5f);
        int top = (int) ((float) viewport.top / zoomFactor + 0.5f);
        int canvasAvailW = (int) ((float) (viewport.right - viewport.left) / zoomFactor + 0.5f);
        int canvasAvailH = (int) ((float) (viewport.bottom - viewport.top) / zoomFactor + 0.5f);
        // Grow the visible area by maxSize on every side, then clamp it to the display and the image
        float l = left - maxSize;
        int w = canvasAvailW + maxSize * 2;
        // If the margin pushes past the left edge, the width is reduced by the overshoot. For
        // example, left 10 with maxSize 64 gives l = -54, so w shrinks by 54 and l becomes 0.
        if (l < 0) {
            w += l;
            l = 0;
        }
        // The right edge is clamped to the display view width in session pixels.
        int bigFillableW = (int) (viewportInfo.getDisplayViewSize().x / zoomFactor + 0.5f);
        if (l + w > bigFillableW) {
            w = bigFillableW - (int) l;
        }

        float t = top - maxSize;
        int h = canvasAvailH + maxSize * 2;
        if (t < 0) {
            h += t;
            t = 0;
        }

        int bigFillableH = (int) (viewportInfo.getDisplayViewSize().y / zoomFactor + 0.5f);
        if (t + h > bigFillableH) {
            h = bigFillableH - (int) t;
        }
        // Adding the viewport rect's origin converts view-relative positions into positions in the
        // full image.
        int offsetX = (int) l + displayView.left;
        int offsetY = (int) t + displayView.top;

        // A negative image offset moves the drawing origin right by the same amount and trims the
        // width, never below 0.
        if (offsetX < 0) {
            l -= offsetX;
            w += offsetX;
            offsetX = 0;
            if (w < 0)
                w = 0;
        }
        if (offsetX + w > bitmapInfo.getImageWidth()) {
            w = bitmapInfo.getImageWidth() - offsetX;
            if (w < 0)
                w = 0;
        }
        // When the trimmed height goes negative, offsetY is also reset to 0, so the start index
        // stays in range.
        if (offsetY < 0) {
            t -= offsetY;
            h += offsetY;
            if (h < 0)
                h = offsetY = 0;
            else
                offsetY = 0;
        }
        if (offsetY + h > bitmapInfo.getImageHeight()) {
            h = bitmapInfo.getImageHeight() - offsetY;
            if (h < 0)
                h = 0;
        }
        // An empty area keeps a start index of 0. Otherwise the index is row-major; for example,
        // offsetY 10, image width 1920 and offsetX 5 give 10*1920+5 = 19205.
        int startIndex = 0;
        if (w != 0 && h != 0) {
            startIndex = offsetY * bitmapInfo.getImageWidth() + offsetX;
        }
        // Without sync the flag is always true. With sync it is true only when both the width and
        // the height are below the threshold.
        boolean check = sync ? w < syncMaxThreshold && h < syncMaxThreshold : true;
        // The stride passed in is the full image width, so each tile row steps over the whole
        // scanline.
        return new BitmapTileCursor(bitmapInfo, startIndex, bitmapInfo.getImageWidth(), l, t, w, h, check, syncMaxThreshold);
    }

    @Override
    public void close() {
        frameBufferSource.endDraw();
    }

    public void setFrameBufferSource(SessionUi.FlipChain frameBufferSource) {
        this.frameBufferSource = frameBufferSource;
    }
}
