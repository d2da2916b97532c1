// Stand-in for the video-mixing overlay SDK (com.pelvaro.client.module.vd.videomixingoverlaysdk, not in the first
// commit): the overlay plug-in that binds VideoMixingOverlayService and its GL renderer and H.264 decoder are not
// rebuilt. An overlay's clip rectangle and its visible parts.
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.graphics.Rect;

public class LayoutRects {
    public Rect clipRect;
    public Rect[] visibleRects;
}
