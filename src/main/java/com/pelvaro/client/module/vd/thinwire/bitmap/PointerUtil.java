/*
 * Supplies Android pointer icons for cursor images. newInstance returns the Android implementation
 * once PlatformUtils reports it is initialized, and otherwise a variant that yields null. The
 * contract is two getCursor overloads (built from bitmaps or keyed by size, depth and hot spot),
 * putCursor and reset.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Point2;

import android.view.PointerIcon;

import com.pelvaro.common.uihdx.util.PlatformUtils;

public abstract class PointerUtil {
    
    private static final String CLASS_ANDROID = "com.pelvaro.client.module.vd.thinwire.bitmap.PointerUtil_Android";
    
    static final PointerIcon emptyCursor = null;
    
    public static final PointerUtil newInstance() {
        
        // The check runs on each call, so an instance created before initialization stays the null
        // variant for its lifetime.
        if (PlatformUtils.isInitialized()) return new PointerUtil_Android();
        else return new PointerUtil_Null();
    }
    
    public abstract PointerIcon getCursor(Bitmap pixels, Bitmap mask, ColorModel colorModel, Point2 hotSpot, float scale);
    
    public abstract PointerIcon getCursor(int width, int height, int depth, Point2 hotSpot);
    
    public abstract void putCursor(int width, int height, int depth, Point2 hotSpot, PointerIcon pointerIcon);
    
    public abstract void reset();
    
}
