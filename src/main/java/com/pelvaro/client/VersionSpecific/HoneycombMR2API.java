/*
 * Wraps Display.getSize, which writes the display's width and height in pixels into the caller's
 * Point; outSize must not be null.
 */
package com.pelvaro.client.VersionSpecific;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class HoneycombMR2API {

    public static void getDisplaySize(Display display, Point outSize)
    {
        display.getSize(outSize);
    }
}
