/*
 * Defines the display-query contract that DisplayScreenHelper implements: refresh, whole-virtual
 * and per-monitor rectangles, screen records, the primary display, and change listeners.
 */
package com.pelvaro.util;

import android.graphics.Point;
import android.graphics.Rect;

public interface DisplayScreenProvider
{

    /**
     * In DisplayScreenHelper, onChanged runs after each refresh has stored its results.
     */
    public interface Listener
    {
        void onChanged();
    }

    public void refresh();

    public Rect getWholeVirtualScreenPhysical();

    public Rect getWholeVirtualScreenLogical();

    public Point getPrimaryPhysical();

    public DisplayScreenInfo[] getScreens();

    public Rect[] getMonitorRects();

    public void addListener(Listener listener);

    public int getPrimaryScreenDisplayId();
}
