/*
 * Holds a snapshot of one display as captured by DisplayScreenHelper.refreshState: its sizes,
 * rotation, state, flags, the three density values in both app and real forms, insets, and a
 * layout offset. Only the display id has a getter; the other values surface only through toString.
 */
package com.pelvaro.util;

import android.graphics.Point;
import android.graphics.Rect;

public class DisplayScreenInfo
{

    private int displayId = 0;
    private String name = null;
    private Point size;
    private Point realSize;
    private int rotation;
    private int state;
    private int flags;
    private Rect insets;
    private float density;
    private int densityDpi;
    private float scaledDensity;
    private float realScaledDensity;
    private float realDensity;
    private int realDensityDpi;
    /**
     * The offset is kept as the caller's Point reference, so later changes the caller makes to
     * that Point show up here.
     */
    private Point topologyOffset;

    public int getDisplayId()
    {
        return this.displayId;
    }

    /**
     * The constructor copies size, realSize and insets into new objects, so later changes to the
     * caller's objects do not affect this record; topologyOffset is not copied. The real-density
     * arguments arrive in the order density, dpi, scaled, and each is assigned to its field by
     * name.
     */
    public DisplayScreenInfo(int displayId, String name, Point size, Point realSize, int rotation, int state,
            int flags, Rect rectInsets, float density, int densityDpi, float scaledDensity, float realDensity,
            int realDensityDpi, float realScaledDensity, Point topologyOffset)
    {
        this.displayId = displayId;
        this.name = name;
        this.size = new Point(size.x, size.y);
        this.realSize = new Point(realSize.x, realSize.y);
        this.rotation = rotation;
        this.state = state;
        this.flags = flags;
        this.insets = new Rect(rectInsets.left, rectInsets.top, rectInsets.right, rectInsets.bottom);
        this.density = density;
        this.densityDpi = densityDpi;
        this.scaledDensity = scaledDensity;
        this.realScaledDensity = realScaledDensity;
        this.realDensity = realDensity;
        this.realDensityDpi = realDensityDpi;
        this.topologyOffset = topologyOffset;
    }

    /**
     * Lists every field with an m-prefixed label; insets use Rect's short form and the offset uses
     * Point's toString.
     */
    @Override
    public String toString()
    {
        final StringBuilder str = new StringBuilder("CtxDisplayScreen: ");
        str.append("{ DisplayId='").append(this.displayId).append('\'');
        str.append(", mName='").append(this.name).append('\'');
        str.append(", mSize='x=").append(this.size.x).append(", y=").append(this.size.y).append('\'');
        str.append(", mRealSize='x=").append(this.realSize.x).append(", y=").append(this.realSize.y).append('\'');
        str.append(", mRotation='").append(this.rotation).append('\'');
        str.append(", mState='").append(this.state).append('\'');
        str.append(", mFlags='").append(this.flags).append('\'');
        str.append(", mDensity='").append(this.density).append('\'');
        str.append(", mDensityDPI='").append(this.densityDpi).append('\'');
        str.append(", mScaledDensity='").append(this.scaledDensity).append('\'');
        str.append(", mRealDensity='").append(this.realDensity).append('\'');
        str.append(", mRealDensityDPI='").append(this.realDensityDpi).append('\'');
        str.append(", mRealScaledDensity='").append(this.realScaledDensity).append('\'');
        str.append(", mInsets='").append(this.insets.toShortString()).append('\'');
        str.append(", mTopologyOffset='").append(this.topologyOffset.toString()).append('\'');
        str.append('}');
        return str.toString();
    }

}
