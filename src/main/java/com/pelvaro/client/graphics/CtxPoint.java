package com.pelvaro.client.graphics;

/**
 * Mutable integer point; fields are public and shared by reference.
 */
public class CtxPoint
{
    public int x;
    public int y;

    public CtxPoint()
    {
        this(0, 0);
    }

    public CtxPoint(CtxPoint point)
    {
        this(point.x, point.y);
    }

    public CtxPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
