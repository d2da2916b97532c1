/*
 * openFrame returns a BitmapInfo; decodeFrame takes it with a Canvas, Rect and ViewportAccess and
 * returns a BitmapTileCursor, which createDecoder turns into a RecyclableBitmap.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

public interface IcaBitmapReader {
    BitmapInfo openFrame(ViewportInfo viewportInfo, boolean flag);

    BitmapTileCursor decodeFrame(BitmapInfo bitmapInfo, Canvas canvas, Rect rect, int mode, ViewportAccess viewportAccess, boolean flag, int option);

    RecyclableBitmap createDecoder(BitmapTileCursor cursor);

    void close();
}
