/*
 * Drives repaints of a session View and builds the painters that copy the session frame buffer
 * onto that View's Canvas. render() marks the view dirty, directly on the main thread or by
 * posting from any other thread, and the painter built by createSessionPainter then draws the
 * frame. Each painter locks the IICACanvas, opens a read frame buffer through its flip chain,
 * draws, and closes the buffer in a finally block. The base painter can be wrapped by a painter
 * that writes raw frames to files and by one that outlines dirty rectangles; each wrapper runs the
 * painter it wraps first. A separate magnifier painter draws an enlarged circle of the session
 * around the cursor.
 */
package com.pelvaro.client.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.pelvaro.client.LogHelper;
import com.pelvaro.client.ReceiverConfigFile;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;

import java.nio.IntBuffer;
import java.util.List;

/**
 * Renders the session by invalidating a View; the painters draw the frame buffer onto its canvas.
 */
public class ImageViewSessionRenderer implements ICACanvas.ISessionRenderer
{
    private final View m_view;
    /**
     * Captured once so that render can tell whether it is being called on the UI thread.
     */
    private final Thread m_mainThread = Looper.getMainLooper().getThread();

    public ImageViewSessionRenderer(View view) { m_view = view; }

    @Override public void start()
    {
        // Starting only requests one full repaint; the painters do the drawing when the view
        // redraws.
        render();
    }
    @Override public void stop() {}

    @Override public void render()
    {
        // View.invalidate must run on the UI thread, while postInvalidate queues the same request
        // from any other thread.
        if (Thread.currentThread() == m_mainThread)
            m_view.invalidate();
        else
            m_view.postInvalidate();
    }

    /**
     * Same thread rule as render(), restricted to the given rectangle in view coordinates.
     */
    @Override public void render(int left, int top, int right, int bottom)
    {
        if (Thread.currentThread() == m_mainThread)
            m_view.invalidate(left, top, right, bottom);
        else
            m_view.postInvalidate( left, top, right, bottom);
    }

    /**
     * Builds the painter chain from the receiver config. The base painter gets an empty scratch
     * Rect, padding 1 and the configured maximum texture size, where 0 or less means the GL limit
     * is queried. It is wrapped for frame dumps when a capture folder is configured, and then for
     * dirty-rectangle outlines.
     */
    public static ISessionPainter createSessionPainter(IICACanvas icaCanvas, boolean hardwareAccelerated,
            boolean onlyMostRecentFrame)
    {
        // Dithering, anti-aliasing and bitmap filtering smooth the frame when it is drawn at a
        // non-integer zoom.
        final Paint defaultDisplayPaint = new Paint(Paint.DITHER_FLAG);
        defaultDisplayPaint.setAntiAlias(true);
        defaultDisplayPaint.setFilterBitmap(true);

        // The dump wrapper reads the frame buffer's pixels rather than the canvas, so outlines
        // added by the outer wrapper never reach the dumped files.
        ISessionPainter sessionPainter = wrapToDumpImages(
                createSessionPainter(icaCanvas, new Rect(), defaultDisplayPaint, 1, hardwareAccelerated, onlyMostRecentFrame,
                ReceiverConfigManager.getConfig().getMaxTextureSize()), icaCanvas, onlyMostRecentFrame,
                ReceiverConfigManager.getConfig().getDumpCurrentSessionImage());
        ReceiverConfigFile.DirtyRectsBehavior nonGLDirtyRectsBehaviour =
                ReceiverConfigManager.getConfig().getNonGlDirtyRects();
        // Outlines are drawn only when they are enabled and the non-GL dirty-rect behaviour is
        // neither Ignore nor None.
        boolean isOutlineDrawn = ReceiverConfigManager.getConfig().getOutlineDirtyRects()
                && nonGLDirtyRectsBehaviour != ReceiverConfigFile.DirtyRectsBehavior.Ignore
                && nonGLDirtyRectsBehaviour != ReceiverConfigFile.DirtyRectsBehavior.None;

        return isOutlineDrawn ? wrapToDrawDirtyRects(sessionPainter, icaCanvas, onlyMostRecentFrame) : sessionPainter;
    }

    /**
     * Lets the wrapped painter draw, then strokes every dirty rectangle of the current read
     * buffer, shifted from session coordinates to viewport coordinates.
     */
    private static ISessionPainter wrapToDrawDirtyRects(ISessionPainter sessionPainter
            , IICACanvas icacanvas, boolean onlyMostRecentFrame)
    {
        return new ISessionPainter() {

            private final Paint m_paintOutlineDirtyRects = new Paint();
            // The stroke is centred on the rectangle's edge, so insetting by half its width keeps
            // it inside the dirty area. For a thickness of 4, an edge at 10 is drawn at 12, and
            // the stroke covers 10 to 14.
            private final int iHalfThickness;
            {
                int iColor = ReceiverConfigManager.getConfig().getOutlineDirtyRectsColorArgb();
                // Splits the packed ARGB setting into its alpha, red, green and blue channels.
                m_paintOutlineDirtyRects.setColor(Color.argb(iColor >> 24, (iColor >> 16) & 255, (iColor >> 8) & 255, iColor & 255));
                m_paintOutlineDirtyRects.setStyle(Paint.Style.STROKE);
                m_paintOutlineDirtyRects.setAntiAlias(false);
                m_paintOutlineDirtyRects.setStrokeWidth(ReceiverConfigManager.getConfig().getOutlineDirtyRectsThickness());

                iHalfThickness = ReceiverConfigManager.getConfig().getOutlineDirtyRectsThickness()/2;
            }

            @Override
            public boolean redrawCanvas(Canvas canvas)
            {
                // Java monitors are reentrant, so the wrapped painter can lock the same icacanvas
                // again without blocking.
                synchronized (icacanvas)
                {
                    IICACanvas.IFlipChainFrameBuffer flipChain = icacanvas.getFlipChain();
                    IReadFrameBuffer readFrameBuffer = flipChain.beginDrawToScreen(onlyMostRecentFrame);
                    try
                    {
                        boolean bRet = sessionPainter.redrawCanvas(canvas);

                        Region dirtyRegions = readFrameBuffer.GetDirtyRegion();
                        // When there is no dirty region or rectangle list, only the wrapped
                        // painter's result is returned.
                        if (dirtyRegions == null)
                            return bRet;
                        List<Rect> listRects = dirtyRegions.GetRectList();
                        if (listRects == null)
                            return bRet;

                        for (Rect rectDirty : listRects) {
                            // Subtracting the viewport origin maps session coordinates to canvas
                            // coordinates. For a dirty left edge of 300, a viewport left of 200
                            // and a half thickness of 1, the line is drawn at x 101.
                            ViewportInfo.ImmutableRect viewport = icacanvas.getViewport().getViewportRect();
                            canvas.drawRect(rectDirty.left + iHalfThickness - viewport.left,
                                    rectDirty.top + iHalfThickness - viewport.top,
                                    rectDirty.right - iHalfThickness - viewport.left,
                                    rectDirty.bottom - iHalfThickness - viewport.top, m_paintOutlineDirtyRects);
                        }
                        return bRet;
                    }
                    finally {
                        // Runs on every path, including the early returns, so the flip chain is
                        // always released.
                        flipChain.endDrawToScreen();
                    }
                }
            }
        };
    }

    /**
     * With a null capture folder the painter is returned unchanged. Otherwise each redraw after
     * the wrapped painter may write the whole frame buffer to a timestamped .bgra file in that
     * folder.
     */
    private static ISessionPainter wrapToDumpImages(final ISessionPainter sessionPainter,
            final IICACanvas icacanvas, boolean onlyMostRecentFrame, final String captureFolder)
    {
        return captureFolder != null ? new ISessionPainter() {
            // The low 25 bits hold the number of frames to capture
            private int m_capturedFrames = icacanvas.getAsInt() & 0x1ffffff;

            @Override
            public boolean redrawCanvas(Canvas canvas)
            {
                synchronized (icacanvas)
                {
                    IICACanvas.IFlipChainFrameBuffer flipChain = icacanvas.getFlipChain();
                    IReadFrameBuffer readFrameBuffer = flipChain.beginDrawToScreen(onlyMostRecentFrame);
                    try
                    {
                        boolean bRet = sessionPainter.redrawCanvas(canvas);

                        int framesToCapture = icacanvas.getAsInt() &
                                0x1ffffff;
                        // Once the captured count reaches the requested count, drawing continues
                        // without writing any files.
                        if (m_capturedFrames >= framesToCapture)
                            return bRet;

                        // The whole buffer, width times height ints from index 0, is written. The
                        // counter advances only when pixels exist, so a frame with no pixels does
                        // not use up the request.
                        int[] pixels = readFrameBuffer.getBasePixels();
                        if (pixels != null) {
                            int imageWidth = readFrameBuffer.getWidth();
                            int imageHeight = readFrameBuffer.getHeight();
                            NativeGraphicsLibBase
                                    .DumpIntArrayToFile(pixels, 0, imageWidth * imageHeight,
                                            captureFolder + "/IcaSessionCapture-" + System
                                                    .currentTimeMillis() + ".bgra");
                            ++m_capturedFrames;
                        }
                        return bRet;
                    }
                    finally
                    {
                        flipChain.endDrawToScreen();
                    }
                }
            }
        } : sessionPainter;
    }

    /**
     * Base painter: copies the part of the frame buffer that the canvas clip shows, scaled by the
     * zoom factor and offset by the viewport origin. areaToRedraw is a scratch rectangle that is
     * overwritten on each call, and padding widens the copied area in unscaled pixels.
     */
    public static ISessionPainter createSessionPainter(final IICACanvas icaCanvas, final Rect areaToRedraw
            , final Paint paint, final int padding, final boolean hardwareAccelerated,
            boolean onlyMostRecentFrame, final int configuredMaxTextureSize)
    {
        return new ISessionPainter() {
            private final int m_maxTextureSize;

            {
                // A positive configured size wins. Otherwise GL_MAX_TEXTURE_SIZE is queried
                // through GLES10, and a result of 0 falls back to 2048.
                if (configuredMaxTextureSize > 0)
                    m_maxTextureSize = configuredMaxTextureSize;
                else {
                    final IntBuffer texSize = IntBuffer.allocate(1);
                    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, texSize);
                    int iMaxTextureSize = texSize.get(0);
                    if (iMaxTextureSize == 0)
                        iMaxTextureSize = MAX_TEXTURE_SIZE;
                    m_maxTextureSize = iMaxTextureSize;
                }
                LogHelper.i(2L, "Max texture size: " + m_maxTextureSize);
                LogHelper.i(2L, "Hardware Accelerated: " + hardwareAccelerated);
            }

            @Override
            public boolean redrawCanvas(Canvas canvas) {
                synchronized (icaCanvas)
                {
                    IICACanvas.IFlipChainFrameBuffer flipChain = icaCanvas.getFlipChain();
                    IReadFrameBuffer readFrameBuffer = flipChain.beginDrawToScreen(onlyMostRecentFrame);
                    try
                    {
                        int[] pixels = readFrameBuffer.getBasePixels();
                        int imageWidth = readFrameBuffer.getWidth();
                        int imageHeight = readFrameBuffer.getHeight();
                        // Without pixels nothing is drawn and false is returned.
                        if (pixels == null)
                            return false;

                        ViewportInfo viewportInfo = icaCanvas.getViewport();
                        int sessionWidth = viewportInfo.getSessionSize().width();
                        int sessionHeight = viewportInfo.getSessionSize().height();
                        // When the buffer size differs from the session size, drawing is skipped
                        // and false is returned, so offsets built from the session geometry never
                        // index a buffer of another size.
                        if (imageHeight != sessionHeight || imageWidth != sessionWidth) {
                            return false;
                        }

                        final ViewportInfo.ImmutableRect viewportRect = viewportInfo
                                .getViewportRect();

                        float scale = viewportInfo.getZoomFactor();
                        // getClipBounds returns false for an empty clip, so there is nothing to
                        // redraw.
                        if (!canvas.getClipBounds(areaToRedraw))
                            return false;
                        // After scaling, all later coordinates are in unscaled session pixels.
                        canvas.scale(scale, scale);

                        // areaToRedraw is the clip rectangle, converted here to unscaled coordinates
                        {
                            // Round at each step
                            float x = (int) (0.5F + areaToRedraw.left / scale);
                            float y = (int) (0.5F + areaToRedraw.top / scale);
                            // Example at scale 1.5 with a clip from 150 to 450: x = (int)(0.5 +
                            // 100) = 100 and width = 200; padding 1 then gives x 99 and width 202.
                            int width = (int) (0.5F + (areaToRedraw.right - areaToRedraw.left) / scale);
                            int height = (int) (0.5F + (areaToRedraw.bottom - areaToRedraw.top) / scale);
                            x -= padding;
                            width += padding * 2;
                            // A negative start is clamped to 0, and the width shrinks by the
                            // overshoot.
                            if (x < 0) {
                                width += x;
                                x = 0;
                            }
                            // The display width in unscaled pixels; a 1080-pixel view at scale 1.5
                            // gives a limit of 720.
                            int limit = (int) (0.5F + viewportInfo.getDisplayViewSize().x/scale);
                            if (width + x > limit) {
                                width = limit - (int) x;
                            }
                            y -= padding;
                            height += padding * 2;
                            if (y < 0) {
                                height += y;
                                y = 0;
                            }
                            limit = (int) (0.5F + viewportInfo.getDisplayViewSize().y/scale);
                            if (height + y > limit) {
                                height = limit - (int) y;
                            }

                            // Clip the previously computed rect, moved by the viewport, to the image bounds
                            int viewportX = (int) x + viewportRect.left;
                            int viewportY = (int) y + viewportRect.top;
                            if (viewportX < 0) {
                                x -= viewportX;
                                width += viewportX;
                                viewportX = 0;
                                if (width < 0)
                                    width = 0;
                            }
                            if (viewportX + width > imageWidth) {
                                width = imageWidth - viewportX;
                                if (width < 0)
                                    width = 0;
                            }
                            if (viewportY < 0) {
                                y -= viewportY;
                                height += viewportY;
                                viewportY = 0;
                                if (height < 0)
                                    height = 0;
                            }
                            if (viewportY + height > imageHeight) {
                                height = imageHeight - viewportY;
                                if ( height < 0 )
                                    height = 0;
                            }

                            // Index of the first source pixel. It is left at 0 for an empty area,
                            // since drawBitmap returns early when the width or height is 0.
                            int offset = (width != 0 && height != 0) ?
                                    (viewportY * imageWidth) + viewportX : 0;

                            // Software canvases, and areas smaller than the texture limit in both
                            // dimensions, are drawn as one bitmap. Otherwise the area is split
                            // into tiles.
                            if (!hardwareAccelerated || (width < m_maxTextureSize && height < m_maxTextureSize))
                                ImageViewSessionRenderer.drawBitmap(canvas, pixels, offset, imageWidth,
                                        x, y, width, height, false, paint);
                            else
                            {
                                // Tiles are walked row by row. For a 5000 by 3000 area with a
                                // limit of 2048, the column widths are 2048, 2048 and 904 and the
                                // row heights are 2048 and 952, so six draws are made. rangeX
                                // always reaches width exactly, because the last tile in a row
                                // takes the remainder.
                                int rangeX = 0;
                                int rangeY = 0;
                                while (rangeY < height)
                                {
                                    final int bitmapWidth = (width - rangeX) > m_maxTextureSize ?
                                            m_maxTextureSize : (width - rangeX);
                                    final int bitmapHeight = (height - rangeY) > m_maxTextureSize ?
                                            m_maxTextureSize : (height - rangeY);

                                    ImageViewSessionRenderer.drawBitmap(canvas, pixels,
                                            offset + (rangeY * imageWidth) + rangeX, imageWidth,
                                            x + rangeX, y + rangeY, bitmapWidth, bitmapHeight,
                                            false, paint);

                                    rangeX += bitmapWidth;
                                    if (rangeX == width)
                                    {
                                        rangeX = 0;
                                        rangeY += bitmapHeight;
                                    }
                                }
                            }
                        }

                        // Returns true even when clipping left nothing to draw.
                        return true;
                    }
                    finally
                    {
                        flipChain.endDrawToScreen();
                    }
                }
            }
        };
    }

    /**
     * Magnifier painter: draws the session around the cursor, scaled by the magnification factor
     * times the zoom factor and clipped to a circle of the given diameter. The background colour
     * fills any part that falls outside the session.
     */
    public static ISessionPainter createMagnifierPainter(final IICACanvas icaCanvas, final Paint paint, final boolean onlyMostRecentFrame,
            final int magnificationFactor, final int magnifiedViewDiameter, final int backgroundColor)
    {
        return new ISessionPainter() {
            private final CtxPoint m_cursorLocation = new CtxPoint();
            private final Path m_clipPath = new Path();
            {
                // Using (diameter - 1) / 2 fits the circle within pixels 0 to diameter - 1; a
                // diameter of 201 gives a radius of 100 centred at (100, 100).
                float radius = (magnifiedViewDiameter - 1)/2.f;
                m_clipPath.addCircle(radius, radius, radius, Path.Direction.CCW);
            }

            @Override
            public boolean redrawCanvas(Canvas canvas) {
                synchronized (icaCanvas)
                {
                    IICACanvas.IFlipChainFrameBuffer flipChain = icaCanvas.getFlipChain();
                    IReadFrameBuffer readFrameBuffer = flipChain.beginDrawToScreen(onlyMostRecentFrame);
                    try
                    {
                        int[] pixels = readFrameBuffer.getBasePixels();
                        int imageWidth = readFrameBuffer.getWidth();
                        int imageHeight = readFrameBuffer.getHeight();
                        if (pixels == null)
                            return false;

                        ViewportInfo viewportInfo = icaCanvas.getViewport();

                        float scale = magnificationFactor * viewportInfo.getZoomFactor();

                        // Get cursor location in display coordinates
                        icaCanvas.getCursor().copyTo(m_cursorLocation);
                        // Convert to current viewport coordinate system
                        int x = viewportInfo.convertDisplayPointToViewport(m_cursorLocation.x, ViewportInfo.Axis.HORIZONTAL);
                        int y = viewportInfo.convertDisplayPointToViewport(m_cursorLocation.y, ViewportInfo.Axis.VERTICAL);

                        // The radius in session pixels that fills the circle after scaling; a
                        // diameter of 200 at scale 4 gives 25, so a 50 by 50 source square.
                        int radius = (int) (0.5 + magnifiedViewDiameter / (2 * scale));
                        int left = x - radius;
                        int right = x + radius;
                        int top = y - radius;
                        int bottom = y + radius;

                        // It is possible that part of the bitmap will be outside of the session
                        // screen. This happens when the cursor is at the edge of the session
                        // screen.
                        // When the picture is near the edge of the screen, we do this:
                        //   1) Fill background with the background color
                        //   2) Draw the part of the session screen that is within the part we need, at the correct coordinates
                        boolean clearLayer = false;
                        int leftDelta = 0;
                        int topDelta = 0;
                        // leftDelta and topDelta record how far a clamped edge moved, so the
                        // clipped bitmap is drawn that far in and the cursor stays centred. For x
                        // 10 and radius 25, left becomes 0 with a leftDelta of 15, right is 35,
                        // and 35 columns are drawn starting at 15.
                        if( left < 0 ){ leftDelta = 0 - left; left = 0; if( right < left ) right = left; clearLayer = true; }
                        if( right > imageWidth ) { right = imageWidth; if( left > right ) left = right; clearLayer = true; }
                        if( top < 0 ) { topDelta = 0 - top; top = 0; if( bottom < top ) bottom = top; clearLayer = true; }
                        if( bottom > imageHeight ) { bottom = imageHeight; if( top > bottom ) top = bottom; clearLayer = true; }

                        // The clip is applied before scaling, so the circle is measured in view
                        // pixels rather than session pixels.
                        canvas.clipPath(m_clipPath);
                        canvas.scale(scale, scale);
                        // The background is painted only when an edge was clamped, because
                        // otherwise the bitmap covers the whole circle.
                        if( clearLayer )
                        {
                            canvas.drawColor( backgroundColor );
                        }
                        drawBitmap(canvas, pixels, top * imageWidth + left, imageWidth, leftDelta, topDelta, right - left,
                                bottom - top, false, paint);

                        return true;
                    }
                    finally
                    {
                        flipChain.endDrawToScreen();
                    }
                }
            }
        };
    }

    /**
     * Implementations return true when a frame was drawn onto the canvas.
     */
    interface ISessionPainter
    {
        boolean redrawCanvas(Canvas canvas);
    }

    /**
     * Draws a width by height block from colors, starting at offset and stepping stride ints per
     * row, at (x, y), and does nothing when either size is 0. Above API 25 it copies the block
     * into a new opaque ARGB_8888 Bitmap; older levels use the int-array Canvas.drawBitmap. An
     * index error is rethrown with all the arguments, and since that rethrow comes from inside a
     * catch block, the later catch clauses do not swallow it; other IllegalArgument, IllegalState
     * and Runtime exceptions are only logged.
     */
    private static void drawBitmap(Canvas canvas, @NonNull int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha, @Nullable Paint paint)
    {
        if (width == 0 || height == 0)
            return;
        String errorDescription = "Width:" +width + "" + "; Height:" + height + "; Stride: "+stride+""+" x:"+x+"" +";  y:"+y+ "" +";  hasAlpha:"+hasAlpha+ ""+";   colors.size:"+colors.length+"";
        try
        {
            if (Build.VERSION.SDK_INT > 25)
            {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(false);
                bitmap.setPixels(colors, offset, stride, 0, 0, width, height);
                canvas.drawBitmap(bitmap, x, y, paint);
                Log.i("HDX DrawBitmap", errorDescription);
            }
            else
                canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
        }
        catch(ArrayIndexOutOfBoundsException oobe)
        {
            // Rethrow with the details of the failing call
            throw new RuntimeException("Canvas.drawBitmap() failed:, colors.length="+colors.length +
                    ", lastscanline" + (offset + stride * (height - 1)) +
                    ", offset=" + offset +
                    ", stride=" + stride +
                    ", x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    ", hasAlpha=" + hasAlpha, oobe);
        }
        catch( IllegalArgumentException iae )
        {
            Log.i("drawBitmap Critical Err", errorDescription);
        }
        catch(IllegalStateException sie) {
            Log.i("drawBitmap Critical Err", errorDescription);
        }
        catch(RuntimeException re) {
            Log.i("drawBitmap Critical Err", errorDescription);
        }
    }

    /**
     * Fallback used when the GL texture size query returns 0.
     */
    private static final int MAX_TEXTURE_SIZE = 2048;
}
