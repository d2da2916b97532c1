/*
 * Takes an unchanging snapshot of the display from Android DisplayMetrics, plus an orientation
 * value the caller supplies. All five values are read once in the constructor, and the getters
 * only return them.
 */
package com.pelvaro.client.module.vd.mobilevc;

import android.util.DisplayMetrics;

/**
 * The device display: size in pixels, density in dots an inch, and orientation.
 */
public class MrVcDisplayInfo {

    private final int m_width;
    private final int m_height;
    private final int m_xdpi;
    private final int m_ydpi;
    private final int m_orientation;

    public MrVcDisplayInfo(DisplayMetrics metrics, int orientation) {
        m_width = metrics.widthPixels;
        m_height = metrics.heightPixels;
        // DisplayMetrics holds xdpi and ydpi as floats, and Math.round turns them into ints for
        // the fields: 320.6 becomes 321 and 320.4 becomes 320.
        m_xdpi = Math.round(metrics.xdpi);
        m_ydpi = Math.round(metrics.ydpi);
        m_orientation = orientation;
    }

    public int getWidth() { return m_width; }
    public int getHeight() { return m_height; }
    public int getXdpi() { return m_xdpi; }
    public int getYdpi() { return m_ydpi; }
    public int getOrientation() { return m_orientation; }

    @Override
    public String toString() {
        return "MrVcDisplayInfo(" + m_width + "x" + m_height + ", dpi=" + m_xdpi + "x" + m_ydpi + ", Orientation=" + m_orientation + ")";
    }
}
