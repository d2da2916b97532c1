package com.pelvaro.graphics;

import android.graphics.Rect;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

/**
 * Region kept as a per-cell grid, indexed [x][y], where a cell value of 1 means covered and 0
 * means not covered.
 */
public class RegionBitmap extends Region {

	public RegionBitmap clone() {
		// The copy made by super.clone() still points at this region's arrays, so copyFrom() must
		// give it new arrays and fill them.
		RegionBitmap oNewRegion = (RegionBitmap) super.clone();
		oNewRegion.copyFrom(this);
		return oNewRegion;
	}
	
	public RegionBitmap(int x, int y, int cx, int cy)
	{
		super(x, y, cx, cy);
		// Must run after super() so that cellCountX and cellCountY are already set when the arrays
		// are sized.
		Initialize();
	}
	
	private byte m_abGrid[][];
	private int m_aiSpanLefts[][];
	private int m_aiSpanRights[][];
	
	@Override
	protected boolean AddHorizontalSpanImpl(int top, int bottom) {
		return false;
	}

	@Override
	protected void AddImpl(Rect r) {
		// Every cell in the half-open range [left,right) x [top,bottom) is set; r must lie inside
		// the grid or this throws ArrayIndexOutOfBoundsException.
		for (int x = r.left; x < r.right; x++)
			for (int y = r.top; y < r.bottom; y++)
				m_abGrid[x][y] = 1;
	}

	@Override
	protected boolean AddVerticalSpanImpl(int left, int right) {
		return false;
	}

	@Override
	protected void CalculateRectList()
	{
		// Rebuilds rects from the grid by merging runs that are equal on consecutive rows into
		// single rectangles.
		rects.clear();
		CalculateSpans();		
		List<Rect> listSpans = newList();
		List<Rect> listSpansNext = newList();
		List<Rect> listTemp = newList();
		int nIndexOld;
		int nIndexNew;		
		int iRun = 0;
		
		// Populate first row of spans from the horizontal spans.				
		if (isZeroRect(bounds) == false)
		{
			int row = bounds.top;
			// Each row's span list ends with a -1 marker, so this stops even when the row has no
			// spans.
			while (m_aiSpanLefts[row][iRun] != -1)
			{
				Rect rNew = new Rect();
				rNew.set(m_aiSpanLefts[row][iRun], bounds.top, m_aiSpanRights[row][iRun], bounds.top+1);
				listSpans.add(rNew);
				iRun++;
			}
		}
		
		// Track spans from top to bottom, gobbling up
		// the contiguous ones and detecting and
		// tracking new ones.
		
		for (int y = bounds.top+1; y < bounds.bottom; y++)
		{
			int nSpanCountCurrent;
			// Fixed before the row is scanned; spans added to listSpansNext do not change how many
			// active spans are checked.
			nSpanCountCurrent = listSpans.size();
			nIndexOld = 0;			// Index of the next span on the active list.
			nIndexNew = 0;			// Index in the span arrays of the next span for this row.
					
			// An active span is one that was encountered in previous
			// rows. Active spans persist while a span on this row
			// matches them exactly. The active span list
			// is cleaned up or added to on each iteration.
			
			// Loop while there are
			// Active spans and ...
			// Spans remaining on this row.
		
			while (nIndexOld < nSpanCountCurrent &&
				   m_aiSpanLefts[y][nIndexNew] != -1)
			{
				Rect rNew;
				Rect rOld;
				int nSpanNewLeft;
				int nSpanNewRight;
								
				rOld = listSpans.get(nIndexOld);
				nSpanNewLeft = m_aiSpanLefts[y][nIndexNew];
				nSpanNewRight = m_aiSpanRights[y][nIndexNew];
							
				// End active spans to the left of this span in the current row.
				
				if (rOld.right <= nSpanNewLeft)
				{
					rOld.bottom = y;
					rects.add(rOld);
					nIndexOld++;
					continue;
				}
				
				// This span lies to the left of the active span;
				// start a new span and keep the active one.
				
				if (rOld.left >= nSpanNewRight)
				{
					rNew = new Rect();
					rNew.set(nSpanNewLeft, y, nSpanNewRight, y+1);
					listSpansNext.add(rNew);
					nIndexNew++;
					continue;
				}
				
				// The spans overlap. Unless they match exactly,
				// terminate the active span and start a new one.
				
				if (rOld.left != nSpanNewLeft ||
					rOld.right != nSpanNewRight)
				{
					rOld.bottom = y;
					rects.add(rOld);
					rNew = new Rect();
					rNew.set(nSpanNewLeft, y, nSpanNewRight, y+1);
					listSpansNext.add(rNew);
				}
				else
				{
					listSpansNext.add(rOld);
				}				
				nIndexOld++;
				nIndexNew++;
			}
			
			// Add in the rest of this row's spans which did not
			// match any active spans.
			
			while (this.m_aiSpanLefts[y][nIndexNew] != -1)
			{
				Rect rNew;
				rNew = new Rect();
				rNew.set(this.m_aiSpanLefts[y][nIndexNew], y, this.m_aiSpanRights[y][nIndexNew], y+1);
				listSpansNext.add(rNew);
				nIndexNew++;
			}
			
			// Terminate all active spans which were not contiguous
			// with any new spans.

			while (nIndexOld < nSpanCountCurrent)
			{
				Rect rOld = listSpans.get(nIndexOld);
				rOld.bottom = y;
				rects.add(rOld);
				nIndexOld++;
			}
			
			// Clear the old active list and swap it with the new one.
			
			listSpans.clear();			
			// Swapping the two lists reuses them instead of creating new ones for every row;
			// listSpansNext is empty after the swap.
			listTemp = listSpans;
			listSpans = listSpansNext;
			listSpansNext = listTemp;
		}
		
		// Terminate all remaining active spans.
		
		for (Rect r : listSpans) {
			// Spans still active at the end reach the last row, so they are closed at
			// bounds.bottom.
			r.bottom = bounds.bottom;
			rects.add(r);
		}
	}

	@Override
	protected void ClearImpl() {
		for (int x = 0; x < this.width; x++)
			for (int y = 0; y < this.height; y++)
				m_abGrid[x][y] = 0;
	}

	@Override
	protected boolean ContainsPoint(int x, int y) {
		return (m_abGrid[x][y] == 1);
	}
	
	public void CopyFromImpl(Region region) {
		// Copying works only between two bitmaps, because the grid layouts must match.
		if ((region instanceof RegionBitmap) == false)
			throw new AssertionError();
		// New arrays are needed here; clone() would otherwise leave both objects sharing the same
		// arrays.
		Initialize();
		RegionBitmap regionToCopyFrom = (RegionBitmap)region;
		for (int x = 0; x < cellCountX; x++)
			for (int y = 0; y < cellCountY; y++)
				m_abGrid[x][y] = regionToCopyFrom.m_abGrid[x][y];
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
		for (int x = r.left; x < r.right; x++)
			for (int y = r.top; y < r.bottom; y++)
				m_abGrid[x][y] = 0;
		return true;
	}

	@Override
	protected ComparisonResult SameImpl(Region region) {
		RegionBitmap regionBitmap = (RegionBitmap)region ;		
		// Compares every cell, including cells outside bounds; the cast throws ClassCastException
		// if region is not a RegionBitmap.
		if (Arrays.deepEquals(m_abGrid, regionBitmap.m_abGrid))
			return ComparisonResult.SAME;
		else
			return ComparisonResult.DIFFERENT;
	}
	
	private void Initialize() {
		m_abGrid = new byte[cellCountX][cellCountY];			
		// A row of n cells can hold at most ceil(n/2) spans, and one more slot is needed for the
		// -1 marker; for example n=5 gives 5/2+1=3 slots for 3 spans and no marker, so the worst
		// case for odd widths needs checking.
		m_aiSpanLefts = new int[cellCountY][cellCountX/2+1];
		m_aiSpanRights = new int[cellCountY][cellCountX/2+1];		
	}
	
	private void CalculateSpans()
	{
		int x;
		int y;
		
		for (y = bounds.top; y < bounds.bottom; y++)
		{						
			int spanCounter = 0;
			int inSpan = 0;			// 1 while inside a span, 0 otherwise.
			
			for (x = bounds.left; x < bounds.right; x++)
			{
				// A span starts or ends only where the cell value differs from the current inSpan
				// state.
				if (m_abGrid[x][y] != inSpan)
				{
					if (m_abGrid[x][y] == 1)
					{
						m_aiSpanLefts[y][spanCounter] = x;
						inSpan = 1;
					}
					else
					{
						m_aiSpanRights[y][spanCounter] = x;
						spanCounter++;
						inSpan = 0;
					}
				}
			}
			if (inSpan == 1)
			{
				// A span still open at the end of the row closes at x, which equals bounds.right
				// after the loop.
				m_aiSpanRights[y][spanCounter] = x;
				spanCounter++;
			}
			
			m_aiSpanLefts[y][spanCounter] = -1;  // end-of row markers
			m_aiSpanRights[y][spanCounter] = -1; // end of row markers
		}
	}
	
}
