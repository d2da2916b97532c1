/*
 * Keeps the drawing surfaces and saved screen regions used by thinwire commands, each in an
 * int-keyed map. setScreenSurface registers the screen under SCREEN_SURFACE (0) and must run
 * before createSurface, because new surfaces copy its color mode. saveBits captures a rectangle
 * under a one-byte key read from the stream, and restoreBits draws it back and then frees it.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Size;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.hdx.client.util.IntKeyMap;

import java.io.IOException;
import java.net.ProtocolException;

public final class OffScreenGraphics {
    public static final int SCREEN_SURFACE = 0;
    private GraphicsContext screenSurface;
    private IntKeyMap surfaces = new IntKeyMap();
    private IntKeyMap savedBitmaps = new IntKeyMap();
    
    /**
     * Removes the entry and releases its bitmap; an unknown key or an entry without a bitmap does
     * nothing more.
     */
    private void releaseBits(int key) {
        SavedBitmap savedBitmap = (SavedBitmap) this.savedBitmaps.remove(key);
        if (!(savedBitmap == null || savedBitmap.bitmap == null)) {
            savedBitmap.bitmap.release();
        }
    }

    GraphicsContext createSurface(int surface, Size size) {
        try {
            GraphicsContext graphicsContext = new GraphicsContext(true);
            graphicsContext.setColorMode(this.screenSurface.getColorMode());
            try {
                graphicsContext.makeFrameBuffer(size.getWidth(), size.getHeight(), null, false, false);
            } catch (OutOfMemoryError e) {
                graphicsContext.setSize(size);
            }
            this.surfaces.put(surface, graphicsContext);
            return graphicsContext;
        } catch (OutOfMemoryError e2) {
            return null;
        }
    }

    void releaseSurface(int surface) {
        GraphicsContext graphicsContext = (GraphicsContext) this.surfaces.remove(surface);
        if (graphicsContext != null) {
            graphicsContext.close();
        }
    }

    void releaseSavedBitmap(TwTwoReadStream in) throws IOException {
        releaseBits(in.readUInt1());
    }

    void restoreBits(GraphicsContext gc, TwTwoReadStream in) throws IOException {
        int key = in.readUInt1();
        SavedBitmap savedBitmap = (SavedBitmap) this.savedBitmaps.get(key);
        // Restoring a key that was never saved, or was already restored or released, is a protocol
        // error.
        if (savedBitmap == null) {
            throw new ProtocolException(new StringBuffer().append("Invalid SSB key: ").append(key).toString());
        }
        if (savedBitmap.bitmap != null) {
            gc.restorePixels(savedBitmap.region, savedBitmap.bitmap);
        }
        // The entry is released even when no pixels were captured, so each save can be restored at
        // most once.
        releaseBits(key);
    }

    void saveBits(GraphicsContext gc, TwTwoReadStream in) throws IOException {
        int key = in.readUInt1();
        SavedBitmap savedBitmap = new SavedBitmap();
        in.readRectangle(savedBitmap.region);
        savedBitmap.bitmap = gc.getPixels(savedBitmap.region);
        this.savedBitmaps.put(key, savedBitmap);
    }

    void setScreenSurface(GraphicsContext screenSurface) {
        this.screenSurface = screenSurface;
        this.surfaces.put(0, screenSurface);
    }

    public GraphicsContext getSurface(int surface) {
        return (GraphicsContext) this.surfaces.get(surface);
    }
}
