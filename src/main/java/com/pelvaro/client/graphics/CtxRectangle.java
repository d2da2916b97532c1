/*
 * Mutable integer rectangle given by origin and size, with geometry helpers that compute right and
 * bottom edges as x plus width and y plus height. Setters change fields in place, while
 * intersection, union and getSize return new objects.
 */
package com.pelvaro.client.graphics;

public class CtxRectangle
{

    public int x;

    public int y;

    public int width;

    public int height;

    public CtxRectangle()
    {
        this(0, 0, 0, 0);
    }

    public CtxRectangle(CtxRectangle r)
    {
        this(r.x, r.y, r.width, r.height);
    }

    public CtxRectangle(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public CtxRectangle(int width, int height)
    {
        this(0, 0, width, height);
    }

    public CtxRectangle(CtxDimension d)
    {
        this(0, 0, d.width, d.height);
    }

    public CtxDimension getSize()
    {
        return new CtxDimension(width, height);
    }

    public void setBounds(CtxRectangle r)
    {
        setBounds(r.x, r.y, r.width, r.height);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(CtxPoint p)
    {
        return contains(p.x, p.y);
    }

    public boolean contains(int x, int y)
    {
        // Strict comparisons exclude the edges: for (0,0,10,10), the point (5,5) is inside but
        // (0,5) and (10,5) are not.
        return (x > this.x) && (x < (this.x + this.width)) && (y > this.y) && (y < (this.y + this.height));
    }

    public void setSize(CtxDimension d)
    {
        setSize(d.width, d.height);
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public CtxRectangle intersection(CtxRectangle r)
    {
    	CtxRectangle rectangle;

        // Rectangles that do not overlap give an all-zero rectangle rather than one placed at
        // either origin.
        if(!intersects(r))
        {
            rectangle = new CtxRectangle(0, 0, 0, 0);
        }
        else
        {
            int xw = x + width;
            int yh = y + height;
            int x1 = r.x;
            int y1 = r.y;
            int x1w = r.x + r.width;
            int y1h = r.y + r.height;
            int newX = x;
            int newXw = xw;
            int newY = y;
            int newYh = yh;

            if(x1 > x)
            {
                newX = x1;
            }

            if(x1w < xw)
            {
                newXw = x1w;
            }

            if(y1 > y)
            {
                newY = y1;
            }

            if(y1h < yh)
            {
                newYh = y1h;
            }

            // Example: (0,0,10,10) with (5,5,10,10) keeps the larger left and top and the smaller
            // right and bottom, giving (5,5,5,5).
            rectangle = new CtxRectangle(newX, newY, (newXw - newX), (newYh - newY));
        }

        return rectangle;
    }

    /**
     * Returns the smallest box holding both: (0,0,10,10) with (20,5,5,5) gives (0,0,25,10).
     */
    public CtxRectangle union(CtxRectangle r)
    {

        int xw = x + width;
        int yh = y + height;
        int x1 = r.x;
        int y1 = r.y;
        int x1w = r.x + r.width;
        int y1h = r.y + r.height;
        int newX = x;
        int newXw = xw;
        int newY = y;
        int newYh = yh;

        if(x1 < x)
        {
            newX = x1;
        }

        if(x1w > xw)
        {
            newXw = x1w;
        }

        if(y1 < y)
        {
            newY = y1;
        }

        if(y1h > yh)
        {
            newYh = y1h;
        }

        return new CtxRectangle(newX, newY, (newXw - newX), (newYh - newY));
    }

    public boolean intersects(CtxRectangle r)
    {
        int xw = x + width;
        int yh = y + height;
        int x1 = r.x;
        int y1 = r.y;
        int x1w = r.x + r.width;
        int y1h = r.y + r.height;

        // Inclusive comparisons make touching rectangles count: (0,0,10,10) and (10,0,5,5)
        // intersect, and intersection returns the zero-width (10,0,0,5).
        return (x1w >= x) && (x1 <= xw) && (y1h >= y) && (y1 <= yh);
    }

    public void translate(int dx, int dy)
    {
        // Moves the origin only; width and height stay the same.
        x += dx;
        y += dy;
    }

    public boolean isEmpty()
    {
        // The rectangle is empty only when both sizes are zero, so (0,0,10,0) is not empty.
        return ((width == 0) && (height == 0));
    }
}
