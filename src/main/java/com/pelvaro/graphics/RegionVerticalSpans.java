/*
 * Builds a region out of vertical spans, where each span turns into one rectangle covering a fixed
 * horizontal extent. Horizontal additions are merged into a single span that only ever widens.
 * That span is kept twice, in parallel lists: once unscaled and once scaled by resolutionX. The
 * rectangle, removal, copy and comparison hooks do nothing here, or they report false or no
 * comparison. Point tests combine the scaled bounds on x with the vertical spans on y.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;

public class RegionVerticalSpans extends Region
{
    /**
     * Chooses whether rebuilt rectangles run from 0 to width or only from bounds.left to
     * bounds.right.
     */
    private boolean m_bFullWidth = true;

    @Override
    public RegionVerticalSpans clone()
    {
        RegionVerticalSpans clone = (RegionVerticalSpans)super.clone();

        clone.copyFrom(this);

        return clone;
    }

    public RegionVerticalSpans(int width, int height, int resolutionX, int resolutionY, boolean bFullWidth)
    {
        super(width, height, resolutionX, resolutionY);
    }

    @Override
    protected boolean AddHorizontalSpanImpl(int left, int right)
    {
        int rightExpanded = right * resolutionX;

        if ( rightExpanded > width )
            rightExpanded = right;

        // The first call creates the only entry in each list, and later calls can only widen it.
        // Example with resolutionX 4 and a wide enough surface: adding 2..5 gives 2..5 and
        // expanded 8..20. Adding 1..3 after that gives 1..5 and expanded 4..20.
        if ( horizontalSpans.size() < 1 )
        {
            horizontalSpans.add(new HorizontalSpan(left, right));
            horizontalSpansExpanded.add(new HorizontalSpan(left * resolutionX, rightExpanded));
        }
        else
        {
            HorizontalSpan span = horizontalSpans.get(0);
            HorizontalSpan spanExpanded = horizontalSpansExpanded.get(0);

            if ( left < span.getLeft() )
            {
                span.setLeft(left);
                spanExpanded.setLeft(left * resolutionX);
            }

            if ( right > span.getRight() )
            {
                span.setRight(right);
                spanExpanded.setRight(rightExpanded);
            }
        }

        return true;
    }

    @Override
    protected void AddImpl(Rect r)
    {
    }

    @Override
    protected boolean AddVerticalSpanImpl(int topInclusive, int bottomExclusive)
    {
        return false;
    }

    @Override
    protected void CalculateRectList()
    {
        rects.clear();

        // If the bounds are zero, the rectangle list stays empty, even when vertical spans exist.
        if ( isZeroRect(bounds) )
            return;

        int left = m_bFullWidth ? 0 : bounds.left;
        int right = m_bFullWidth ? width : bounds.right;

        // Emits one rectangle per vertical span, and all of them share the same left and right.
        // For example, spans 0-10 and 20-30 with width 100 give (0,0,100,10) and (0,20,100,30).
        for ( VerticalSpan span : verticalSpans )
        {
            Rect r = new Rect(left, span.getTop(), right, span.getBottom());
            rects.add(r);
        }
    }

    @Override
    protected void ClearImpl()
    {
    }

    @Override
    protected boolean ContainsPoint(int x, int y)
    {
        // Tests x half-open against the expanded bounds and y half-open against each vertical
        // span. The first span that matches ends the search.
        if ( x >= boundsExpanded.left && x < boundsExpanded.right )
            for ( VerticalSpan span : verticalSpans )
                if ( y >= span.getTop() && y < span.getBottom() )
                    return true;

        return false;
    }

    @Override
    protected void CopyFromImpl(Region other)
    {
    }

    @Override
    protected boolean GetHorizontalSpansExpandedImpl()
    {
        return false; // not applicable
    }

    @Override
    protected boolean GetVerticalSpansExpandedImpl()
    {
        return false;
    }

    @Override
    protected boolean RemoveImpl(Rect r)
    {
        return false; // not applicable
    }

    @Override
    protected Region.ComparisonResult SameImpl(Region other)
    {
        return ComparisonResult.NO_COMPARISON_MADE; // not applicable
    }
}
