/*
 * Turns set-pointer commands into Android pointer icons for the session canvas. Each command names
 * cached brush indices and a hot spot. PointerUtil is asked first for an icon already built for
 * the same indices and hot spot. Only on a miss are the brushes read from the memory cache,
 * converted with the context's color model and the zoom, and stored back.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Point2;

import android.view.PointerIcon;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.PointerUtil;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

import java.io.IOException;

public class PointerGraphics {

    private static final int MONOCROME_FLAG = 1;

    private final PointerUtil pointerUtil = PointerUtil.newInstance();

    private Point2 hotSpot = new Point2(0, 0);

    private PointerIcon previousCursor = null;
    private float zoomFactor = 1.0f;

    public void HideMouseCursor() {
        pointerUtil.getCursor(-1, -1, -1, null);
    }

    public void RestoreMouseCursor() {
    }

    public void SetMousePointerCommand(GraphicsContext graphicsContext, MobileSessionCanvas sessionCanvas, TwTwoReadStream stream,
            MemoryCache memoryCache) throws IOException {
        float newZoomFactor = sessionCanvas.getViewport().getZoomFactor();
        // Icons are built for one zoom, so a change of zoom drops the icon cache; an infinite zoom
        // factor is ignored.
        if (newZoomFactor != Float.POSITIVE_INFINITY && newZoomFactor != zoomFactor) {
            pointerUtil.reset();
            zoomFactor = newZoomFactor;
        }
        int flags = stream.readUInt1();
        boolean monochrome = (flags & MONOCROME_FLAG) != 0;
        stream.readAbsoluteCoordinate(hotSpot);
        int pixelIndex;
        int maskIndex;
        int setIndex;
        // A monochrome pointer carries one pixel index and no mask or set index. A colour pointer
        // reads a byte whose low bit says whether a set index comes before the pixel and mask
        // indices.
        if (monochrome) {
            pixelIndex = stream.readUInt2();
            maskIndex = -1;
            setIndex = -1;
        } else {
            setIndex = (stream.readUInt1() & 1) != 0 ? stream.readUInt2() : -1;
            pixelIndex = stream.readUInt2();
            maskIndex = stream.readUInt2();
        }

        PointerIcon cursor = pointerUtil.getCursor(pixelIndex, maskIndex, setIndex, hotSpot);
        if (cursor == null) {
            Bitmap pixels = stream.readCachedBrush(memoryCache, setIndex, pixelIndex);
            Bitmap mask = (maskIndex < 0) ? null : stream.readCachedBrush(memoryCache, -1, maskIndex);
            cursor = pointerUtil.getCursor(pixels, mask, graphicsContext.getCurrentColorModel(), hotSpot, zoomFactor);
            pointerUtil.putCursor(pixelIndex, maskIndex, setIndex, hotSpot, cursor);
        }
        // If no icon could be built, the canvas keeps its current pointer.
        if (cursor != null) {
            sessionCanvas.setPointerIcon(cursor);
            previousCursor = cursor;
        }
    }
}
