package com.pelvaro.graphics;

import android.graphics.Rect;

import java.util.List;

/**
 * Region kept as disjoint rects sorted by top and then left; AddImpl, RemoveImpl and Coalesce all
 * depend on this order.
 */
public class RegionOrderedRects extends Region {

	public RegionOrderedRects clone() {
		RegionOrderedRects oNewRegion = (RegionOrderedRects) super.clone();
		oNewRegion.copyFrom(this);
		return oNewRegion;
	}
	
	public RegionOrderedRects(int x, int y, int cx, int cy) {
		super(x, y, cx, cy);
		Initialize();
	}
	
	private List<Rect> m_listTemp;

	/**
	 * Merges adjacent rects that share a vertical edge, splitting one of them where the heights
	 * differ, and then joins rects stacked exactly on top of each other.
	 */
	private void Coalesce()
	{
		int nCountRects = this.rects.size();
		
		for (int i = 0; i < nCountRects; i++)
		{
			Rect rC = rects.get(i);
			for (int j = i+1; j < nCountRects; j++)
			{
				Rect rN = rects.get(j);
				// Because the list is sorted by top, no later rect can touch rC once one starts at
				// or below rC's bottom.
				if (rN.top >= rC.bottom)
					break;
				
				if (rC.right == rN.left)
				{
					// Top right.
					
					if (rC.top == rN.top)
					{
						// Top 2.
						
						if (rC.bottom == rN.bottom)
						{
							// Top bottom 2 and top left n.
							
							rC.right = rN.right; // Extend rC to width of rN.
							rects.remove(j);
							// Removing element j shifts the later rects down, so j is stepped back
							// to look at the same index again.
							j--;
							nCountRects--;
						}
						else if (rC.bottom > rN.bottom)
						{
							// Top bottom N.
							
							int nMemoryBottom = rC.bottom;
							
							rC.bottom = rN.bottom; // Tighten rC to fit rN.
							rC.right = rN.right; // Extend rC to width of rN.
							rects.remove(j);
							// rN is reused to hold the part of rC that lies below rN's bottom: the
							// columns [rC.left, old rC.right) over the rows [rN.bottom, old
							// rC.bottom).
							rN.right = rN.left;

							// Leave the previous RN as top left top N.
							rN.left = rC.left;
							rN.top = rN.bottom;
							rN.bottom = nMemoryBottom;
							// Reinserted in sorted order, which keeps the top-then-left order that
							// the break above relies on.
							InsertDisjointRect(rN);
							j--;
						}
						else
						{
							// Top top n.
							
							rC.right = rN.right; // Extend rC to width of rN.
							this.rects.remove(j); // Remove first nN rect since we will add another one when its coalesced.
							// Only the part of rN below the new rC.bottom is left, and it moves to
							// its sorted place.
							rN.top = rC.bottom;
							InsertDisjointRect(rN);
							j--;
						}
					}
					else
					{
						// Bottom right.
						
						if (rC.bottom == rN.bottom)
						{
							// Bottom 2.
							
							rC.bottom = rN.top; // Tighten rC to fit rN.
							rects.remove(j); // Remove first nN rect since we will add another one when its coalesced.
							rN.left = rC.left;
							InsertDisjointRect(rN);
						}
						else if (rC.bottom < rN.bottom)
						{
							// Top N bottom.
							
							int nMemoryBottom = rC.bottom;
							int nNewBottom = rN.bottom;
							
							rC.bottom = rN.top; // Tighten rC to fit rN.
							rects.remove(j); // Remove first nN rect since we will add another one when its coalesced.
							rN.left = rC.left;
							rN.bottom = nMemoryBottom;
							InsertDisjointRect(rN); // Combine boxes 									

							// New rectangle below rNs new bottom.
							
							InsertDisjointRect(new Rect(rC.right,rN.bottom,rN.right,nNewBottom));
							// Two rects are inserted after one removal, so the count grows by one.
							nCountRects++;
						}
						else
						{
							// Bottom n top.
							
							int nMemoryBottom = rC.bottom;
							
							rC.bottom = rN.top; // Tighten rC to fit rN.
							rects.remove(j); // Remove first nN rect since we will add another one when its coalesced.
							rN.left = rC.left;
							InsertDisjointRect(rN);

							// New rectangle below rNs bottom, down to rCs old bottom.
							InsertDisjointRect(new Rect(rC.left,rN.bottom,rC.right,nMemoryBottom));
							nCountRects++;
						}

						j--;
					}
				}
				else if (rC.left == rN.right)
				{
					if (rN.bottom < rC.bottom)
					{
						// N is above memory.
						
						int nMemoryBottom = rC.bottom;
						
						rC.bottom = rN.top; // Tighten rC to fit rN.
						rects.remove(j); // Remove first nN rect since we will add another one when its coalesced.
						rN.right = rC.right;
						InsertDisjointRect(rN); // Combine boxes
									
						// New rectangle below rN. Started at rNs bottom and goes to rCs old bottom.
									
						InsertDisjointRect(new Rect(rC.left,rN.bottom,rC.right,nMemoryBottom));
						j--;
						nCountRects++;
					}
					else if (rN.bottom == rC.bottom)
					{
						// N is version of C moved over fully aligned and no change in bottom.
						// Example N.Bottom == C.Bottom.
										
						rC.bottom = rN.top; // Tighten rC to fit nN.
						// rN is neither removed nor reinserted here, so the count and the sort
						// order are left as they are.
						rN.right = rC.right; // Extend rN to width of rC.
					}
					else
					{
						// N is beside memory and reaches below it.
						// New rectangle to the left is coming in and is touching.
										
						int nMemoryBottom = rC.bottom;
						
						rC.bottom = rN.top; // Tighten CRect so that the top is nBottom.
						rects.remove(j); // Remove first new rect since we will add another one when its coalesced.
						int nNewBottom = rN.bottom;
						rN.right = rC.right; // Extend New rect to width of memory rect.
						rN.bottom = nMemoryBottom;
						InsertDisjointRect(rN); // Combine boxes.
										
						// New rectangle below rN. Started at rNs new bottom and goes to rNs old bottom.
										
						InsertDisjointRect(new Rect(rN.left,rN.bottom,rC.left,nNewBottom));
						j--;
						nCountRects++;
					}
				}
			}
		}

		for (int i = 0; i < nCountRects; i++)
		{
			Rect rTemp = this.rects.get(i);
			for (int j = i+1; j < nCountRects; j++)
			{				
				Rect rN = rects.get(j);
				
				// The second pass merges vertically only rects that start exactly at rTemp's
				// bottom.
				if (rN.top > rTemp.bottom)
				{
					break;
				}
				
				if (rN.top >= rTemp.bottom)
				{
					// rN starts right at the bottom of rTemp.
					
					if (rN.left > rTemp.left)
					{
						break;
					}
					
					// Merges only when the right edges match and rN.left >= rTemp.left; since the
					// branch above already left when rN.left > rTemp.left, this fires only when
					// the left edges are equal too.
					if ((rN.left >= rTemp.left) && (rN.right == rTemp.right))
					{
						// Top bottom n top m.

						rTemp.bottom = rN.bottom; // Extend rTemp to height of rN.
						this.rects.remove(j);
						nCountRects--;
						j--;
					}
				}
			}
		}		
	}
	
	private void Initialize() {
		m_listTemp = newList();		
	}

	// Avoids creating a new temp array every time we need to insert
	// a disjoint rect.
	
	private void InsertDisjointRect(Rect rect)
	{
		// Reuses one list object, so InsertDisjointRect must not be called again while a previous
		// call's list is still being used.
		m_listTemp.clear();		
		m_listTemp.add(rect);
		InsertSortedDisjointRectList (m_listTemp);
	}
	
	/**
	 * rectList must already be sorted; nIndex moves forward so each rect is searched for only
	 * after the one before it.
	 */
	private void InsertSortedDisjointRectList(List<Rect> rectList)
	{
		int nCountRects;
		boolean bFoundIt;
		
		nCountRects = this.rects.size();		
		
		int nIndex = 0;		

		for (Rect rFind: rectList)
		{
			// Place it in a sorted position.
			
			bFoundIt = false;
			
			for (int nLookFrom = nIndex; nLookFrom < nCountRects; nLookFrom++)
			{
				Rect rTemp;
				
				rTemp = this.rects.get(nLookFrom);

				// Ties on top and left go after the rect already there.
				if ((rFind.top < rTemp.top) ||
					(rFind.top == rTemp.top && rFind.left < rTemp.left))
				{
					// We found the sorted position.
					 
					this.rects.add(nLookFrom, rFind);
					nCountRects++;
					nIndex = nLookFrom+1;
					bFoundIt = true;
					break;
				}				
			}

			if (bFoundIt == false)
			{
				// We still have not found a spot, therefore it must be at the end.
				
				this.rects.add(nCountRects, rFind);
				nIndex = nCountRects+1; // Start right after this one.
				nCountRects++;
			}
		}
	}

	private void SortRectList(List<Rect> rectList)
	{
		Rect rFind;
		Rect rTemp;

		int nCountRects = rectList.size();
		
		// Simple insertion sort.
		
		for (int i = 1; i < nCountRects; i++)
		{
			rFind = rectList.get(i);

			int nLookFrom = i-1;
			int nInsertTo = nLookFrom;
			// Scans backward and stops at the first rect that should come before rFind; equal keys
			// also move, so the sort is not stable for duplicates.
			do
			{
				rTemp = rectList.get(nLookFrom);

				if ((rFind.top < rTemp.top) ||
					 ((rFind.top == rTemp.top) &&
					  (rFind.left <= rTemp.left)))
				{
					// rFind belongs before rTemp.

					nInsertTo--;
				}
				else
				{
					break;
				}
			}
			while (--nLookFrom >= 0);

			if (nInsertTo != i-1)
			{
				rectList.remove(i);
				rectList.add(nInsertTo+1, rFind);
			}
		}
	}	
	
	/**
	 * Appends rngCurrent minus rngCompare to rngsDifference as up to four disjoint rects: a band
	 * above, left and right pieces, and a band below. Returns true only when the two rects
	 * intersect; otherwise rngCurrent itself is appended and false is returned. For example,
	 * [0,0,10,10] minus [2,2,4,4] gives the four rects [0,0,10,2], [0,2,2,4], [4,2,10,4] and
	 * [0,4,10,10].
	 */
	private boolean difference(Rect rngCurrent, Rect rngCompare, List<Rect> rngsDifference)
	{
		if (rngCurrent.left < rngCompare.left)
		{
			// RNg starts left of the memory rect.
			
			if (rngCurrent.right > rngCompare.right)
			{
				// RNg is wider than memory rect.
							
				if (rngCurrent.top < rngCompare.top)
				{
					// RNg taller on top and wider at bottom.

					if (rngCurrent.bottom > rngCompare.bottom)
					{
						// RNg taller on bottom.

						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCurrent.right, rngCompare.top));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.top,rngCompare.left, rngCompare.bottom));
						rngsDifference.add(new Rect(rngCompare.right, rngCompare.top, rngCurrent.right, rngCompare.bottom));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.bottom, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else if (rngCurrent.bottom > rngCompare.top)
					{
						// RNg is same as or shorter on bottom small taller on top and wider on right.
						
						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCurrent.right, rngCompare.top));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.top, rngCompare.left, rngCurrent.bottom));
						rngsDifference.add(new Rect(rngCompare.right, rngCompare.top, rngCurrent.right, rngCurrent.bottom));
						return true;			 
					}
					else
					{
						// We don""t care about ones that don""t intersect take it as is and move on.
						
						rngsDifference.add(rngCurrent);
					}
				}
				else if (rngCurrent.top < rngCompare.bottom)
				{
					// RNg top overlaps with memory bottom.
								
					if (rngCurrent.bottom > rngCompare.bottom)
					{
						// RNg is shorter on top and taller on bottom.

						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCompare.left, rngCompare.bottom));
						rngsDifference.add(new Rect(rngCompare.right, rngCurrent.top, rngCurrent.right, rngCompare.bottom));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.bottom, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else if (rngCurrent.bottom > rngCompare.top)
					{
						// RNg is shorter on bottom but wider.
									
						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCompare.left, rngCurrent.bottom));
						rngsDifference.add(new Rect(rngCompare.right, rngCurrent.top, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else
					{
						// We don""t care about ones that don""t intersect take it as is and move on.

						rngsDifference.add(rngCurrent);
					}
				}
				else
				{
					// We don""t care about ones that don""t intersect take it as is and move on.

					rngsDifference.add(rngCurrent);
				}
			}
			else if (rngCurrent.right > rngCompare.left)
			{
				// RNg is narrower than memory rect.
							
				if (rngCurrent.top < rngCompare.top) // Overlaps the rngMemory from its top.
				{
					if (rngCurrent.bottom > rngCompare.bottom)
					{
						// RNg is taller on top and on bottom.

						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCurrent.right, rngCompare.top));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.top, rngCompare.left, rngCompare.bottom));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.bottom, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else if (rngCurrent.bottom > rngCompare.top)
					{
						// RNg is same as or shorter on bottom.
						
						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCurrent.right, rngCompare.top));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.top, rngCompare.left, rngCurrent.bottom));
						return true;
					}
					else
					{
						// We don""t care about ones that don""t intersect take it as is and move on.

						rngsDifference.add(rngCurrent);
					}
				}
				else if(rngCurrent.top < rngCompare.bottom) // Overlaps the rngMemory from the middle.
				{
					if (rngCurrent.bottom > rngCompare.bottom)
					{
						// RNg is shorter on top and taller on bottom.

						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCompare.left, rngCompare.bottom));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.bottom, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else if (rngCurrent.bottom > rngCompare.top)
					{
						// RNg is shorter on top and shorter or same bottom.
						
						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCompare.left, rngCurrent.bottom));
						return true;
					}
					else
					{
						// We don""t care about ones that don""t intersect take it as is and move on.

						rngsDifference.add(rngCurrent);
					}
				}
				else
				{
					// We don""t care about ones that don""t intersect take it as is and move on.

					rngsDifference.add(rngCurrent);
				}
			}
			else
			{
				// We don""t care about ones that don""t intersect take it as is and move on.

				rngsDifference.add(rngCurrent);
			}
		}			
		else if (rngCurrent.left < rngCompare.right)
		{
			// RNg is later.
			
			if (rngCurrent.right > rngCompare.right)
			{
				if (rngCurrent.top < rngCompare.top)
				{
					if (rngCurrent.bottom > rngCompare.bottom)
					{
						// RNg is taller on top and taller on bottom.

						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCurrent.right, rngCompare.top));
						rngsDifference.add(new Rect(rngCompare.right, rngCompare.top, rngCurrent.right, rngCompare.bottom));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.bottom, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else if (rngCurrent.bottom > rngCompare.top)
					{
						// RNg is taller on top and same or shorter on bottom.

						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCurrent.right, rngCompare.top));
						rngsDifference.add(new Rect(rngCompare.right, rngCompare.top, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else
					{
						// We don""t care about ones that don""t intersect take it as is and move on.

						rngsDifference.add(rngCurrent);
					}
				} 
				else if (rngCurrent.top < rngCompare.bottom)
				{
					if (rngCurrent.bottom > rngCompare.bottom)
					{
						// RNg starts in middle and goes to bottom small shorter on bottom.

						rngsDifference.add(new Rect(rngCompare.right, rngCurrent.top, rngCurrent.right, rngCompare.bottom));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.bottom, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else if (rngCurrent.bottom > rngCompare.top)
					{
						// CRect starts in middle and goes to above bottom but shorter than rMemory.
						
						rngsDifference.add(new Rect(rngCompare.right, rngCurrent.top, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else
					{
						// We don""t care about ones that don""t intersect take it as is and move on.

						rngsDifference.add(rngCurrent);
					}
				}
				else
				{
					// We don""t care about ones that don""t intersect take it as is and move on.

					rngsDifference.add(rngCurrent);
				}
			}
			else if (rngCurrent.right > rngCompare.left)
			{
				if (rngCurrent.top < rngCompare.top)
				{
					if (rngCurrent.bottom > rngCompare.bottom)
					{
						// RNg is taller on top and on bottom.

						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCurrent.right, rngCompare.top));
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.bottom, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else if (rngCurrent.bottom > rngCompare.top)
					{
						// RNg is taller on top only.

						rngsDifference.add(new Rect(rngCurrent.left, rngCurrent.top, rngCurrent.right, rngCompare.top));
						return true;
					}
					else
					{
						// We don""t care about ones that don""t intersect take it as is and move on.

						rngsDifference.add(rngCurrent);
					}
				} 
				else if (rngCurrent.top < rngCompare.bottom)
				{
					if (rngCurrent.bottom > rngCompare.bottom)
					{
						// Rng starts in middle and goes to bottom
			  
						rngsDifference.add(new Rect(rngCurrent.left, rngCompare.bottom, rngCurrent.right, rngCurrent.bottom));
						return true;
					}
					else if (rngCurrent.bottom > rngCompare.top)
					{
						// Rng is entirely contained in memory rect
						return true;
					}
					else
					{
						// We don""t care about ones that don""t intersect take it as is and move on.

						rngsDifference.add(rngCurrent);
					}
				}
				else
				{
					// We don""t care about ones that don""t intersect take it as is and move on.

					rngsDifference.add(rngCurrent);
				}
			}
			else
			{
				// We don""t care about ones that don""t intersect take it as is and move on.

				rngsDifference.add(rngCurrent);
			}
		}
		else
		{
			// We don""t care about ones that don""t intersect take it as is and move on.

			rngsDifference.add(rngCurrent);
		}
		
		return false;
	}	
	
	@Override
	protected boolean AddHorizontalSpanImpl(int top, int bottom) {
		// This is a stub for an optional override.
		return false;
	}

	@Override
	protected void AddImpl(Rect r) {
		List<Rect> rectsToAdd = Region.newList();
		// Works on a copy of r, so the caller's Rect is never stored in rects.
		rectsToAdd.add(new Rect(r.left, r.top, r.right, r.bottom));

		for (Rect rectInRects: rects)
		{			
			// Rects are sorted by top, so nothing further can overlap.
			
			if (r.bottom <= rectInRects.top) {
				break;
			}
			
			if (r.top < rectInRects.bottom)
			{												
				if ((r.right > rectInRects.left) &&
					(r.left < rectInRects.right))
				{
					List<Rect> rectsDifference = Region.newList();
					// Every piece still waiting to be added is cut against this existing rect, so
					// what is finally added never overlaps any rect already present.
					for (Rect rectFromAdd: rectsToAdd)
						difference(rectFromAdd, rectInRects, rectsDifference);
					// r was already fully covered, so nothing is added.
					if (rectsDifference.size() == 0)
						return;
					rectsToAdd = rectsDifference;
				}
			}			
		}
					
		SortRectList(rectsToAdd);
		InsertSortedDisjointRectList(rectsToAdd);
		
		Coalesce();
	}

	@Override
	protected boolean AddVerticalSpanImpl(int left, int right) {
		// This is a stub for an optional override.
		return false;
	}

	@Override
	protected void CalculateRectList() {
		// This is a stub for an optional override.
	}

	@Override
	protected void ClearImpl() {
		// Stub for custom ClearImpl
		
	}

	@Override
	protected boolean ContainsPoint(int x, int y) {
		// Custom override		
		for (Rect rectSelf: rects)
		{
			if (rectSelf.contains(x, y)) {
				return true;
			}
		}
		return false;		
	}

	@Override
	protected void CopyFromImpl(Region region) {
		Initialize();				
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

		List<Rect> rectsCoalesced = Region.newList();
		
		int nCountRects = this.rects.size();
		List<Rect> rectsDifference = Region.newList();
		
		for (int i = 0; i < nCountRects; /* no iterator */)
		{
			Rect rectInRects = rects.get(i);
			// Rects are sorted by top, so nothing further can overlap.
			if (r.bottom <= rectInRects.top) {
				break;
			}
			// difference() also handles rects that do not intersect.
			rectsDifference.clear();
			if (difference(rectInRects, r, rectsDifference)) {
				rects.remove(i);
				// The leftover pieces are collected and inserted after the loop, so the loop never
				// sees them.
				rectsCoalesced.addAll(rectsDifference);
				nCountRects--;
			}
			else {
				// Only go to the next rectangle when nothing happened.
				i++;
			}
		}
		
		SortRectList(rectsCoalesced);
		InsertSortedDisjointRectList(rectsCoalesced);

		
		Coalesce();
		return true;
	}

	@Override
	protected ComparisonResult SameImpl(Region region) {
		return ComparisonResult.NO_COMPARISON_MADE;
	}
}
