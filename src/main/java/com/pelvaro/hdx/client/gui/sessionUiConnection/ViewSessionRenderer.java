/*
 * Draws a remote session's frame buffer onto an Android Canvas, and schedules redraws by
 * invalidating a View. Static factories build FrameRenderer implementations. One paints a whole
 * frame through the session's bitmap reader and a replaceable painter. Another copies a square of
 * pixels around the cursor into a circular clip. Two optional decorators delegate to an inner
 * renderer and then draw dirty-rectangle outlines or dump raw pixels to files. Every drawFrame
 * that touches shared buffers locks the SessionUi object, and every flip chain beginDraw here is
 * paired with endDraw in a finally block. The outer class's render methods only invalidate the
 * view, directly on the main thread and by posting from other threads.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import app.geometry.Point2;

import app.receiver.ReceiverConfigHolder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.util.LogFacade;

import launch.LaunchController;

import java.util.List;

public class ViewSessionRenderer implements MobileSessionCanvas.SessionRenderer
{
    /**
     * Captured once so render can compare the calling thread against it and choose between
     * invalidate, which must run on the UI thread, and postInvalidate.
     */
    private final Thread mainThread = Looper.getMainLooper().getThread();

    private final View view;

    public ViewSessionRenderer(final View view)
    {
        this.view = view;
    }

    /**
     * This rendering interface takes inputs from the upstream ICA receiver layers and writes them out to the display.
     */
    public interface FrameRenderer
    {
        void logMessage(String s);

        /**
         * Returns whether a frame was actually painted; the implementations here return false when
         * they skip drawing.
         */
        boolean drawFrame(Canvas canvas, final ViewportAccess viewport);

        /**
         * Only the bitmap renderer uses the painter; the decorators forward it to their inner
         * renderer and the circle renderer ignores it.
         */
        void setFrameTarget(BitmapPainterFactory.BitmapPainter painter);
    }

    /**
     * Package-level entry point that delegates to drawPixelsToCanvas, which skips empty areas and
     * logs drawing failures instead of throwing.
     */
    static void drawPixels(final Canvas canvas, final int[] colors, final int offset, final int stride, final float x, final float y, final int width, final int height, final boolean hasAlpha, final Paint paint)
    {
        drawPixelsToCanvas(canvas, colors, offset, stride, x, y, width, height, hasAlpha, paint);
    }

    /**
     * The circle spans radius canvas pixels across, so radius acts as a diameter here. Its content
     * is the session area around the cursor, scaled by viewport zoom times densityFactor.
     */
    public static FrameRenderer createCircleRenderer(final SessionUi frameBuffers, final Paint paint, final boolean secondaryBuffer, final int densityFactor, final int radius, final int backgroundColor)
    {
        return new FrameRenderer()
        {
            // Passed to the cursor's onCursorChanged, then read as the display-space point the
            // circle is centred on.
            private final Point2 p = new Point2();
            private final Path path = new Path();

            {
                // With radius 101, r is 50, so the circle is centred at (50, 50) with radius 50
                // and fits in the canvas's top-left 101 by 101 pixels.
                final float r = (radius - 1) / 2f;
                path.addCircle(r, r, r, Path.Direction.CCW);
            }

            @Override
            public void logMessage(final String s)
            {
            }

            @Override
            public boolean drawFrame(final Canvas canvas, final ViewportAccess viewport)
            {
                // Same monitor the decorators take; Java monitors are reentrant, so a decorator
                // holding it can call into this renderer without deadlock.
                synchronized (frameBuffers)
                {
                    final SessionUi.FlipChain flipChain = frameBuffers.getFlipChain();
                    final IReadFrameBuffer frameBuffer = flipChain.beginDraw(secondaryBuffer);
                    try
                    {
                        final int[] pixels = frameBuffer.getBasePixels();
                        // No pixels means no frame; endDraw still runs through the finally block.
                        if (pixels == null)
                        {
                            return false;
                        }
                        int srcLeft = 0;
                        int srcTop = 0;
                        int destLeft = 0;
                        int destTop = 0;
                        int clipWidth = frameBuffer.getWidth();
                        int clipHeight = frameBuffer.getHeight();

                        final ViewportInfo vi = frameBuffers.getViewport();
                        // Both factors are applied through canvas.scale, so all source coordinates
                        // below stay in frame-buffer pixels.
                        final float zoomFactor = vi.getZoomFactor() * densityFactor;

                        frameBuffers.getCursor().onCursorChanged(p);

                        boolean cornersNeedFilling = false;
                        final int centerX = vi.convertDisplayPointToViewport(p.getX(), ViewportInfo.Axis.HORIZONTAL);
                        final int centerY = vi.convertDisplayPointToViewport(p.getY(), ViewportInfo.Axis.VERTICAL);
                        // Half the captured square's side in source pixels, rounded to nearest.
                        // Example: radius 101 and zoomFactor 2 give 101 / 4 + 0.5 = 25.75,
                        // truncated to 25, so a 50 by 50 source square scales to 100 canvas
                        // pixels.
                        final int radv = (int) ((radius / (2.0f * zoomFactor)) + 0.5);

                        // From here clipWidth and clipHeight hold the exclusive right and bottom
                        // source edges, not sizes; the drawn size is later taken as edge minus
                        // srcLeft or srcTop.
                        srcLeft = centerX - radv;
                        clipWidth = centerX + radv;
                        srcTop = centerY - radv;
                        clipHeight = centerY + radv;

                        // A square that starts left of the buffer is shifted right on the canvas
                        // by the cut-off amount. Example: centerX 10 and radv 25 give srcLeft -15,
                        // so destLeft is 15, srcLeft becomes 0 and 35 columns are drawn.
                        if (srcLeft < 0)
                        {
                            destLeft = 0 - srcLeft;
                            cornersNeedFilling = true;
                            srcLeft = 0;
                            // A square entirely off the left edge ends with srcLeft and clipWidth
                            // both 0, giving zero width, so nothing is drawn.
                            if (clipWidth < 0)
                            {
                                clipWidth = 0;
                            }
                        }

                        // Clamping both edges to the buffer width keeps the copy inside the row.
                        // If the square lies wholly past the right edge, the width comes out as 0.
                        if (clipWidth > frameBuffer.getWidth())
                        {
                            cornersNeedFilling = true;
                            if (srcLeft > frameBuffer.getWidth())
                            {
                                srcLeft = frameBuffer.getWidth();
                            }
                            clipWidth = frameBuffer.getWidth();
                        }

                        if (srcTop < 0)
                        {
                            destTop = 0 - srcTop;
                            srcTop = 0;
                            cornersNeedFilling = true;
                            if (clipHeight < 0)
                            {
                                clipHeight = 0;
                            }
                        }

                        // Same clamping as the horizontal case, applied to rows.
                        if (clipHeight > frameBuffer.getHeight())
                        {
                            cornersNeedFilling = true;
                            if (srcTop > frameBuffer.getHeight())
                            {
                                srcTop = frameBuffer.getHeight();
                            }
                            clipHeight = frameBuffer.getHeight();
                        }

                        // The clip is set before scaling, so the circle stays in unscaled canvas
                        // pixels while everything drawn afterwards is scaled.
                        canvas.clipPath(path);

                        canvas.scale(zoomFactor, zoomFactor);

                        // Background fills the circle only when part of the square lies outside
                        // the buffer, covering the uncovered area.
                        if (cornersNeedFilling)
                        {
                            canvas.drawColor(backgroundColor);
                        }

                        // Row-major index of the first copied pixel, with the buffer width as the
                        // row stride.
                        final int offset = srcLeft + (srcTop * frameBuffer.getWidth());
                        drawPixels(canvas, pixels, offset, frameBuffer.getWidth(), destLeft, destTop, clipWidth - srcLeft, clipHeight - srcTop, false, paint);
                        return true;
                    }
                    finally
                    {
                        flipChain.endDraw();
                    }
                }
            }

            @Override
            public void setFrameTarget(final BitmapPainterFactory.BitmapPainter painter)
            {
            }
        };
    }

    public static FrameRenderer createBitmapRenderer(final SessionUi frameBuffers, final Rect clipRegionInPixels, final Paint paint, final int densityFactor, final boolean isICAVersionGreaterThan60, final boolean secondaryBuffer, final int maxTextureSize)
    {
        return new FrameRenderer()
        {

            BitmapPainterFactory.BitmapPainter painter = BitmapPainterFactory.createPainter();

            // Falls back to 4096 when the configured maximum is zero or negative.
            private final int textureSize;

            {
                if (maxTextureSize > 0)
                {
                    textureSize = maxTextureSize;
                }
                else
                {
                    textureSize = 4096;
                }
                LogHelper.info(2L, "Max texture size: " + textureSize);
                LogHelper.info(2L, "Hardware Accelerated: " + isICAVersionGreaterThan60);
            }

            @Override
            public void logMessage(final String s)
            {
                this.painter.setLabel(s);
            }

            @Override
            public boolean drawFrame(final Canvas canvas, final ViewportAccess viewport)
            {
                // The painter sets up zoom and clipping on the canvas first. When it declines, the
                // frame is skipped without taking the frameBuffers lock.
                final boolean applyZoomAndClip = painter.applyZoomAndClip(clipRegionInPixels, canvas, viewport);

                if (!applyZoomAndClip)
                {
                    return false;
                }

                synchronized (frameBuffers)
                {
                    final IcaBitmapReader icaBitmapReader = frameBuffers.getIcaBitmapReader();

                    try
                    {
                        // onFrameStarted is reported only for bitmaps the painter accepts. A null
                        // tile cursor from decodeFrame is logged and falls through to false. The
                        // reader is closed in finally on every path once it has been obtained.
                        final BitmapInfo bitmap = icaBitmapReader.openFrame(frameBuffers.getViewport(), secondaryBuffer);
                        if (painter.isValidBitmap(bitmap))
                        {
                            LaunchController.launchState.onFrameStarted();
                            final BitmapTileCursor bitmapTileCursor = icaBitmapReader
                                    .decodeFrame(bitmap, canvas, clipRegionInPixels, densityFactor, viewport, isICAVersionGreaterThan60, textureSize);
                            if (bitmapTileCursor != null)
                            {
                                return painter.paintFrame(canvas, paint, icaBitmapReader, bitmapTileCursor);
                            }
                            else
                            {
                                LogFacade.logVerbose("ImageViewSessionRenderer", "Failed to create bitmap context for canvas rendering");
                            }
                        }
                    }
                    finally
                    {
                        icaBitmapReader.close();
                    }
                }
                return false;
            }

            @Override
            public void setFrameTarget(BitmapPainterFactory.BitmapPainter painter)
            {
                this.painter = painter;
            }
        };
    }

    /**
     * Builds the default pipeline. It is a bitmap renderer with density 1, an empty clip Rect and
     * a dithered, anti-aliased, filtered paint. It is wrapped in frame capture when a dump
     * directory is configured, then in a dirty-rect overlay when outlining is enabled and the
     * dirty-rect behaviour is neither IGNORE nor NONE. The overlay therefore wraps the capture
     * wrapper, and outlines are drawn after the frame.
     */
    public static FrameRenderer createSessionRenderer(final SessionUi frameBuffers,
                                                      final boolean isICAVersionGreaterThan60,
                                                      final boolean secondaryBuffer)
    {
        final int densityFactor = 1;
        final Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        final FrameRenderer baseFrameRenderer =
                wrapWithFrameCapture(createBitmapRenderer(frameBuffers, new Rect(), paint, densityFactor, isICAVersionGreaterThan60, secondaryBuffer, ReceiverConfigHolder.getSettings().getMaxTextureSizeValue()),
                                     frameBuffers,
                                     secondaryBuffer,
                                     ReceiverConfigHolder.getSettings().getDumpCurrentSessionImageValue());

        ReceiverConfigFile.DirtyRectsBehavior dirtyRectsBehavior = ReceiverConfigHolder.getSettings().getNonGlDirtyRectsValue();
        final FrameRenderer sessionFrameRenderer =
                ReceiverConfigHolder.getSettings().getOutlineDirtyRectsValue()
                && dirtyRectsBehavior != ReceiverConfigFile.DirtyRectsBehavior.IGNORE
                && dirtyRectsBehavior != ReceiverConfigFile.DirtyRectsBehavior.NONE ?
                createDirtyRectOverlay(baseFrameRenderer, frameBuffers, secondaryBuffer)
                : baseFrameRenderer;

        return sessionFrameRenderer;
    }

    private static void drawPixelsToCanvas(
            final Canvas canvas,
            final int[] colors,
            final int offset,
            final int stride,
            final float x,
            final float y,
            final int width,
            final int height,
            final boolean hasAlpha,
            final Paint paint)
    {
        // Zero-sized areas are skipped because Bitmap.createBitmap rejects them. Negative sizes
        // still reach it and end up in the IllegalArgumentException handler.
        if(width != 0 && height != 0)
        {
            try
            {
                // A temporary bitmap is created per call and recycled after drawing.
                // setHasAlpha(false) makes the source alpha bytes ignored whatever hasAlpha says;
                // hasAlpha only appears in the log messages.
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(false);
                bitmap.setPixels(colors, offset, stride, 0, 0, width, height);
                canvas.drawBitmap(bitmap, x, y, paint);
                bitmap.recycle();
            }
            catch(final ArrayIndexOutOfBoundsException e)
            {
                // setPixels reads up to offset + stride * (height - 1) + width; lastscanline in
                // the log is the start of that final row, for comparing against colors.length.
                LogFacade.logThrowable("drawBitmap Critical Err", "Canvas.drawBitmap() failed: " + ", colors.length=" + colors.length + ", lastscanline=" + (offset + stride * (height - 1)) + ", offset=" + offset + ", stride=" + stride + ", x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", hasAlpha=" + hasAlpha, e);
            }
            catch(final IllegalArgumentException e)
            {
                LogFacade.logInfo("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + stride + " x:"+ x + ";  y:" + y + ";  hasAlpha:" + hasAlpha + ";   colors.size:" + colors.length );
            }
            catch(final IllegalStateException e)
            {
                LogFacade.logInfo("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + stride + " x:"+ x + ";  y:" + y + ";  hasAlpha:" + hasAlpha + ";   colors.size:" + colors.length );
            }
            catch(final RuntimeException e)
            {
                LogFacade.logInfo("drawBitmap Critical Err", "Width:" + width + "; Height:" + height + "; Stride: " + stride + " x:"+ x + ";  y:" + y + ";  hasAlpha:" + hasAlpha + ";   colors.size:" + colors.length );
            }
        }
    }

    /**
     * Decorator that draws the inner renderer's frame and then strokes each dirty rectangle of the
     * current buffer on top. Colour and stroke thickness come from settings.
     */
    private static FrameRenderer createDirtyRectOverlay(
            final FrameRenderer baseFrameRenderer,
            final SessionUi frameBuffers,
            final boolean secondaryBuffer)
    {
        return new FrameRenderer()
        {
            private final Paint paint;
            private final int offset;

            {
                paint = new Paint();
                int color = ReceiverConfigHolder.getSettings().getOutlineDirtyRectsColorArgbValue();
                // Splits the configured ARGB integer into its four 8-bit channels for Color.argb.
                paint.setColor(Color.argb((color >>> 24), (color>>>16) & 0xFF, (color>>>8) & 0xFF, (color) & 0xFF));
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(false);
                paint.setStrokeWidth(ReceiverConfigHolder.getSettings().getOutlineDirtyRectsThicknessValue());
                // Insets each rectangle by half the stroke so a centred stroke stays inside the
                // dirty area. Example: thickness 4 gives offset 2, so rect (10, 10, 50, 30) at
                // viewport origin (0, 0) is stroked as (12, 12, 48, 28), covering x 10 to 14 on
                // the left. Odd thicknesses round down.
                offset = ReceiverConfigHolder.getSettings().getOutlineDirtyRectsThicknessValue() / 2;
            }

            @Override
            public boolean drawFrame(final Canvas canvas, final ViewportAccess viewport)
            {
                synchronized (frameBuffers)
                {
                    final SessionUi.FlipChain flipChain = frameBuffers.getFlipChain();
                    final IReadFrameBuffer frameBuffer = flipChain.beginDraw(secondaryBuffer);
                    try
                    {
                        // The inner renderer draws first so outlines land on top; its result is
                        // returned unchanged whether or not any outlines are drawn.
                        boolean result = baseFrameRenderer.drawFrame(canvas, viewport);

                        final Region region = frameBuffer.GetDirtyRegion();
                        if(region != null)
                        {
                            final List<Rect> rects = region.GetRectList();
                            if(rects != null)
                            {
                                for(Rect rect : rects)
                                {
                                    // Dirty rects are in frame-buffer coordinates; subtracting the
                                    // viewport's left and top moves them into canvas coordinates.
                                    ViewportInfo.ImmutableRect vr = frameBuffers.getViewport().getViewportRect();
                                    canvas.drawRect(rect.left + offset - vr.left, rect.top + offset - vr .top , rect.right - offset - vr.left, rect.bottom - offset - vr.top, paint);
                                }
                            }
                        }
                        return result;
                    }
                    finally
                    {
                        flipChain.endDraw();
                    }
                }
            }

            @Override
            public void logMessage(final String s)
            {
                baseFrameRenderer.logMessage(s);
            }

            @Override
            public void setFrameTarget(final BitmapPainterFactory.BitmapPainter painter)
            {
                baseFrameRenderer.setFrameTarget(painter);
            }
        };
    }

    /**
     * Returns the renderer unwrapped when captureDir is null. Otherwise each draw compares a local
     * counter with frameBuffers.getAsInt(), masked to 25 bits so both stay non-negative, and dumps
     * the buffer while the local counter is behind.
     */
    private static FrameRenderer wrapWithFrameCapture(
            final FrameRenderer baseFrameRenderer,
            final SessionUi frameBuffers,
            final boolean secondaryBuffer,
            final String captureDir)
    {
        if(captureDir == null)
        {
            return baseFrameRenderer;
        }
        return new FrameRenderer()
        {
            private int captureNumber;
            {
                captureNumber = frameBuffers.getAsInt() & 0x1FFFFFF;
            }

            @Override
            public boolean drawFrame(final Canvas canvas, final ViewportAccess viewport)
            {
                synchronized (frameBuffers)
                {
                    final SessionUi.FlipChain flipChain = frameBuffers.getFlipChain();
                    final IReadFrameBuffer frameBuffer = flipChain.beginDraw(secondaryBuffer);
                    try
                    {
                        final boolean result = baseFrameRenderer.drawFrame(canvas, viewport);
                        final int currentCaptureNumber = frameBuffers.getAsInt() & 0x1FFFFFF;
                        // At most one file is written per draw and the counter advances by one. If
                        // the session counter jumps by 3, three draws are needed to catch up; null
                        // pixels leave the counter unchanged so a later draw retries.
                        if (captureNumber < currentCaptureNumber)
                        {
                            final int[] basePixels = frameBuffer.getBasePixels();
                            if (basePixels != null)
                            {
                                // Writes width * height ints from index 0, with the current time
                                // in milliseconds naming the file.
                                NativeGraphicsLibBase.DumpIntArrayToFile(basePixels, 0, frameBuffer.getWidth() * frameBuffer.getHeight(),
                                        captureDir + "/IcaSessionCapture-" + System.currentTimeMillis() + ".bgra");
                                captureNumber++;
                            }
                        }
                        return result;
                    }
                    finally
                    {
                        flipChain.endDraw();
                    }
                }
            }

            @Override
            public void logMessage(final String s)
            {
                baseFrameRenderer.logMessage(s);
            }

            @Override
            public void setFrameTarget(final BitmapPainterFactory.BitmapPainter painter)
            {
                baseFrameRenderer.setFrameTarget(painter);
            }
        };
    }

    /**
     * View.invalidate is only valid on the UI thread, so other threads use postInvalidate, which
     * queues the same region for the UI thread.
     */
    @Override
    public void render(final int xMin, final int yMin, final int xMax, final int yMax)
    {
        if (Thread.currentThread() == mainThread)
        {
            view.invalidate(xMin, yMin, xMax, yMax);
        }
        else
        {
            view.postInvalidate(xMin, yMin, xMax, yMax);
        }
    }

    @Override
    public void render()
    {
        if (Thread.currentThread() == mainThread)
        {
            view.invalidate();
        }
        else
        {
            view.postInvalidate();
        }
    }

    /**
     * Starting requests one full redraw through render, using the same thread check.
     */
    @Override
    public void start()
    {
        render();
    }

    @Override
    public void stop()
    {
        // noop
    }
}
