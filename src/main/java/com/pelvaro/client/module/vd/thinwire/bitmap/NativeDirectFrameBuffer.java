/*
 * Declares static native pixel routines over int pixel arrays with explicit line skips:
 * raster-operation blends, in-buffer copies and copying from an Android bitmap.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.util.LogFacade;
import com.pelvaro.util.NativeReducerLoader;

/** Native bindings
 */

class NativeDirectFrameBuffer {
    static {
        LogFacade.logVerbose("NativeDirectFrameBuffer", "Loading libraries");
        // Runs once on class initialization, before any native method below is first called, so
        // the loader instance exists ahead of native linking.
        NativeReducerLoader.Companion.getInstance();
    }

	public static native void rop3pixelsDirectSrcRop(int[] pixels, int[] dstpixels, int x, int y, int w, int h, int lineSkip, int dstLineSkip);
	public static native void rop3pixelsDirectNonSrcRopNoBrush(int[] pixels, int[] dstpixels, byte rop, int x, int y, int w, int h, int lineSkip, int dstLineSkip);
	public static native void rop3pixelsDirectNonSrcRopWithBrush(int[] pixels, int[] dstpixels, byte rop, int x, int y, int w, int[] brush,
            int brushX, int brushY, int srcLineSkip, int brushHeight);
	public static native void copyPixels(int[] pixels, int x, int y, int w, int h, int dstX, int dstY, int lineSkip);
    public static native void copyPixelsFromBitmap(android.graphics.Bitmap bitmap, int[] pixels, int x, int y, int w, int h, int lineSkip);
}
