/*
 * Mutable float point; the no-argument form is the origin and the copy form duplicates the
 * coordinates.
 */
package com.pelvaro.client.graphics;

public class CtxPointF
{
    public float x;
    public float y;

    public CtxPointF()
    {
        this(0.0f, 0.0f);
    }

    public CtxPointF(CtxPointF point)
    {
        this(point.x, point.y);
    }

    public CtxPointF(float x, float y)
    {
        this.x = x;
        this.y = y;
    }
}
