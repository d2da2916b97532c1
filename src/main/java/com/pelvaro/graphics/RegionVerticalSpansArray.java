/*
 * Tracks occupancy per band of resolutionY rows in a boolean array sized when the object is built.
 * Vertical spans are given in band indices and mark their bands as occupied. Point tests map y to
 * its band and then apply either the full-width rule or the bounds' x range. Horizontal additions
 * merge into one widening span, kept unscaled and scaled by resolutionX. Copying takes the
 * occupancy array from another instance of the same class.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;

public class RegionVerticalSpansArray extends Region
{
    /**
     * Holds one flag per band of resolutionY rows, and true marks the band as occupied.
     */
    private boolean[] m_abOccupied;
    private boolean m_bFullWidth;

    @Override
    public RegionVerticalSpansArray clone()
    {
        RegionVerticalSpansArray clone = (RegionVerticalSpansArray)super.clone();

        clone.copyFrom(this);

        return clone;
    }

    public RegionVerticalSpansArray(int width, int height, int resolutionX, int resolutionY, boolean bFullWidth)
    {
        super(width, height, resolutionX, resolutionY);

        m_bFullWidth = bFullWidth;

        // Uses ceiling division so that a partial last band still gets a slot. For example, height
        // 10 with resolutionY 4 gives (10+3)/4 = 3 entries.
        m_abOccupied = new boolean[ (height + resolutionY - 1) / resolutionY ];
    }

    @Override
    protected boolean AddHorizontalSpanImpl(int left, int right)
    {
        int rightExpanded = right * resolutionX;

        if ( rightExpanded > width )
            rightExpanded = right;

        // Works like the single-span merge: the first call creates the span and later calls only
        // extend its left or right edge, in both the plain and the scaled list.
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
        // The arguments are band indices, not pixel rows. Overlapping or repeated spans just set
        // the same flags again. An index at or past the array length throws
        // ArrayIndexOutOfBoundsException.
        for ( int ii = topInclusive; ii < bottomExclusive; ++ii )
            m_abOccupied[ii] = true;

        return true;
    }

    @Override
    protected void CalculateRectList()
    {
        rects.clear();

        if ( isZeroRect(bounds) )
            return;

        int left = m_bFullWidth ? 0 : bounds.left;
        int right = m_bFullWidth ? width : bounds.right;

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
        // Maps y to its band, so y 9 with resolutionY 4 checks entry 2. An unoccupied band rejects
        // the point before x is looked at. In full-width mode, any x passes.
        if ( ! m_abOccupied[y / resolutionY] )
            return false;
        else if ( m_bFullWidth )
            return true;
        else if ( x >= bounds.left && x < bounds.right )
            return true;
        else
            return false;
    }

    @Override
    protected void CopyFromImpl(Region other)
    {
        // Accepts only another instance of this class as the source, and any other Region type
        // raises AssertionError. The copy length is this array's length, so the source needs at
        // least as many bands.
        if ( ! (other instanceof RegionVerticalSpansArray) )
            throw new java.lang.AssertionError();

        boolean[] otherM_abOccupied = ((RegionVerticalSpansArray)other).m_abOccupied;

        System.arraycopy(otherM_abOccupied, 0, m_abOccupied, 0, m_abOccupied.length);
    }

    @Override
    protected boolean GetHorizontalSpansExpandedImpl()
    {
        return false; // not applicable
    }

    @Override
    protected boolean GetVerticalSpansExpandedImpl()
    {
        // Rebuilds the expanded list from scratch on every call.
        verticalSpansExpanded.clear();

        boolean bStopFlagSet = false;

        for ( int ii = 0; ii < m_abOccupied.length; ++ii )
        {
            if ( m_abOccupied[ii] != bStopFlagSet )
            {
                verticalSpansExpanded.add(new VerticalSpan(-1 * resolutionY, ii * resolutionY));

                bStopFlagSet = true;
            }

        }

        if ( bStopFlagSet ) // stop at the end if the "stop flag" is set
            verticalSpansExpanded.add(new VerticalSpan(-1 * resolutionY, height));

        return true;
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
