/*
 * Tracks one horizontal and one vertical span that only ever widen as spans are added, and keeps a
 * copy of each scaled by resolution and clamped to the region size. The rect list is just the
 * bounds rectangle, and point tests use the expanded bounds. Rect-level add, remove, clear and
 * copy do nothing, and comparison reports that none was made.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;

public class RegionBounding extends Region {

	public RegionBounding clone() {
		RegionBounding oNewRegion = (RegionBounding) super.clone();
		oNewRegion.copyFrom(this);
		return oNewRegion;
	}
	
	public RegionBounding(int x, int y, int cx, int cy) {
		super(x, y, cx, cy);
	}
	
	/**
	 * Keeps at most one span: the first call creates it, and later calls only widen it, e.g. span
	 * 3..5 plus 1..4 gives 1..5.
	 */
	private void addHorizontal(int left, int right) {
		boolean changed = false;
		HorizontalSpan span;
		if (horizontalSpans.size() == 0) {
			span = new HorizontalSpan(left, right);
			horizontalSpans.add(span);
			changed = true;
		}
		else {
			span = horizontalSpans.get(0);
			if (left < span.getLeft()) {
				span.setLeft(left);
				changed = true;
			}
			if (right > span.getRight()) {
				span.setRight(right);
				changed = true;
			}
		}

		// The expanded span is rebuilt only on a change, e.g. 1..5 at resolutionX 4 with width 18
		// becomes 4..20, clamped to 4..18.
		if (changed)
		{
			HorizontalSpan expandedSpan;
			if (horizontalSpansExpanded.size() == 0) {
				expandedSpan = new HorizontalSpan(0, 0);
				horizontalSpansExpanded.add(expandedSpan);
			}
			else {
				expandedSpan = horizontalSpansExpanded.get(0);
			}
			expandedSpan.setLeft(span.getLeft() * resolutionX);
			expandedSpan.setRight(span.getRight() * resolutionX);
			if (expandedSpan.getRight() > width) {
				expandedSpan.setRight(width);
			}
		}
	}
	
	private void addVertical(int top, int bottom) {
		boolean changed = false;
		VerticalSpan span;
		if (verticalSpans.size() == 0) {
			span = new VerticalSpan(top, bottom);
			verticalSpans.add(span);
			changed = true;
		}
		else {
			span = verticalSpans.get(0);
			if (top < span.getTop()) {
				span.setTop(top);
				changed = true;
			}
			if (bottom > span.getBottom()) {
				span.setBottom(bottom);
				changed = true;
			}
		}

		if (changed)
		{
			VerticalSpan expandedSpan;
			if (verticalSpansExpanded.size() == 0) {
				expandedSpan = new VerticalSpan(0, 0);
				verticalSpansExpanded.add(expandedSpan);
			}
			else {
				expandedSpan = verticalSpansExpanded.get(0);
			}
			// Scaled by resolutionY, with the bottom clamped to height just as the horizontal case
			// is clamped to width.
			expandedSpan.setTop(span.getTop() * resolutionY);
			expandedSpan.setBottom(span.getBottom() * resolutionY);
			if (expandedSpan.getBottom() > height) {
				expandedSpan.setBottom(height);
			}
		}
	}

	@Override
	protected boolean AddHorizontalSpanImpl(int top, int bottom) {
		// Empty or inverted spans are skipped, but true is still returned.
		if ((bottom - top) > 0)
			addHorizontal(top, bottom);
		return true;
	}

	@Override
	protected void AddImpl(Rect r) {
		// Stub for custom AddImpl
	}

	@Override
	protected boolean AddVerticalSpanImpl(int left, int right) {
		// The left and right arguments become the top and bottom of the vertical span.
		if ((right - left) > 0)
			addVertical(left, right);
		return true;
	}

	@Override
	protected void CalculateRectList() {
		rects.clear();
		// Empty bounds leave the list empty instead of holding a zero-size rect.
		if (isZeroRect(this.bounds))
			return;
		rects.add(new Rect(this.bounds));
	}

	@Override
	protected void ClearImpl() {
		// Stub for custom ClearImpl
	}

	@Override
	protected boolean ContainsPoint(int x, int y) {
		// Tests the resolution-scaled bounds, not the span-unit ones.
		return boundsExpanded.contains(x, y);
	}

	@Override
	protected void CopyFromImpl(Region region) {
		// Stub for custom CopyFrom
	}

	@Override
	protected boolean GetHorizontalSpansExpandedImpl() {
		// This is a stub for an optional override.
		return false;
	}

	@Override
	protected boolean GetVerticalSpansExpandedImpl() {
		// This is a stub for an optional override.
		return false;
	}	
		
	@Override
	protected boolean RemoveImpl(Rect r) {
		// Stub for custom RemoveImpl
		return false;
	}

	@Override
	protected ComparisonResult SameImpl(Region region) {
		return ComparisonResult.NO_COMPARISON_MADE;
	}
}
