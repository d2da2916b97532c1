/*
 * Fallback pointer source returned before the platform is initialized. Both getCursor overloads
 * return null for any input, and putCursor and reset do nothing, so callers get no icon and keep
 * no state.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Point2;

import android.view.PointerIcon;

public class PointerUtil_Null extends PointerUtil {

    @Override
    public PointerIcon getCursor(Bitmap pixels, Bitmap mask, ColorModel colorModel, Point2 hotSpot, float scale) {
        
        return null;
    }

    @Override
    public PointerIcon getCursor(int width, int height, int depth,
            Point2 hotSpot) {
        return null;
    }

    @Override
    public void putCursor(int width, int height, int depth, Point2 hotSpot,
            PointerIcon pointerIcon) {
    }

    @Override
    public void reset() {
    }
    
}
