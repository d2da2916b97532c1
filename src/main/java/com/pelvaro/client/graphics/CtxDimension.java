package com.pelvaro.client.graphics;

/**
 * Mutable integer size; fields are public and shared by reference.
 */
public class CtxDimension
{
    public int width;
    public int height;

    public CtxDimension()
    {
        this(0, 0);
    }

    public CtxDimension(CtxDimension d)
    {
        this(d.width, d.height);
    }

    public CtxDimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Shrinks each side that exceeds the bound to the bound's side; smaller sides stay.
     */
    public void ClampTo(CtxDimension bound)
    {
        width = Math.min(width, bound.width);
        height = Math.min(height, bound.height);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CtxDimension))
        {
            return false;
        }
        CtxDimension d = (CtxDimension) o;
        return width == d.width && height == d.height;
    }

    @Override
    public int hashCode()
    {
        return 31 * width + height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
