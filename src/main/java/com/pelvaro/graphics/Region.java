/*
 * Keeps a set of rectangles on a width-by-height pixel area, snapped to a grid of
 * resolutionX-by-resolutionY cells. Each added or removed rectangle is first converted to cell
 * coordinates, then handed to abstract hooks that a subclass implements to store the shape and
 * rebuild its rectangle list. The base class keeps derived data: the bounding box and merged
 * horizontal and vertical spans. Each of these is held twice, in cells and in pixels. Flags and
 * cached strings record which derived data is stale, so each query recomputes only what an earlier
 * add or remove invalidated.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Region
  implements Cloneable
{
  /**
   * Bounding box in cell coordinates; all four sides zero means the region is empty.
   */
  Rect bounds;
  /**
   * Pixel version of bounds, rebuilt from it through ExpandRect whenever bounds changes.
   */
  Rect boundsExpanded;
  /**
   * Number of grid cells across, rounded up so a partial last column still counts as a cell.
   */
  int cellCountX;
  int cellCountY;
  int height;
  /**
   * Sorted, non-overlapping column ranges in cell units; horizontalSpansExpanded holds the pixel
   * ranges at the same indexes, so the two lists must always be edited together.
   */
  ArrayList<HorizontalSpan> horizontalSpans;
  ArrayList<HorizontalSpan> horizontalSpansExpanded;
  /**
   * Pixel copies of the cell rectangles in rects, rebuilt by ExpandRegionRects.
   */
  private List<Rect> m_listRectsExpanded;
  /**
   * Set by remove operations, because removing area can shrink bounds or spans and they cannot be
   * updated incrementally; adds grow them in place instead.
   */
  private boolean m_bBoundsMayHaveShrunk;
  private boolean m_bHorizontalSpansMayHaveShrunk;
  private boolean m_bRegionMayHaveChanged;
  private boolean m_bVerticalSpansMayHaveShrunk;
  /**
   * Cached results of SerializeToString and toStringDetails; null means they must be rebuilt, and
   * every add, remove or clear resets them.
   */
  private String m_strSerialized;
  private String m_strToString;
  /**
   * Cell-coordinate rectangles that describe the region, filled by the subclass through
   * CalculateRectList.
   */
  List<Rect> rects;
  int resolutionX;
  int resolutionY;
  ArrayList<VerticalSpan> verticalSpans;
  ArrayList<VerticalSpan> verticalSpansExpanded;
  int width;

  /**
   * Cell counts are ceilings: width 100 with resolutionX 8 gives 100 / 8 = 12 plus 1 for the
   * remainder of 4, so 13 columns.
   */
  Region(int width, int height, int resolutionX, int resolutionY)
  {
    this.width = width;
    this.height = height;
    this.resolutionX = resolutionX;
    this.resolutionY = resolutionY;
    if (width % resolutionX > 0)
      this.cellCountX = (1 + width / resolutionX);
    else
      this.cellCountX = (width / resolutionX);
    if (height % resolutionY > 0)
      this.cellCountY = (1 + height / resolutionY);
    else
      this.cellCountY = (height / resolutionY);
    // All derived data starts stale, so the first query of any kind runs a full recalculation.
    this.m_bRegionMayHaveChanged = true;
    this.m_bBoundsMayHaveShrunk = true;
    this.m_bHorizontalSpansMayHaveShrunk = true;
    this.m_bVerticalSpansMayHaveShrunk = true;
    // Allocates the empty lists and zero rects that every other method assumes are non-null.
    ConstructDeepParts();
  }

  /**
   * Merges the cell range [left, right] into the sorted span list and mirrors each change into the
   * pixel list. Ranges that overlap or touch are joined: with spans [0,2] and [5,7], adding [1,5]
   * widens the first to [0,5] and then absorbs [5,7], leaving [0,7].
   */
  private void AddHorizontalSpan(int left, int right)
  {
    // A subclass hook that returns true has handled the span itself, and the generic merge is
    // skipped.
    if (AddHorizontalSpanImpl(left, right))
      return;
    int size = this.horizontalSpans.size();
    // The pixel right edge is clipped to width, because the last cell can reach past the area:
    // with width 100, resolutionX 8 and right 13, 104 becomes 100.
    int expandedRight = right * this.resolutionX;
    if (expandedRight > this.width)
      expandedRight = this.width;
    int index = 0;
    while (index < size)
    {
      HorizontalSpan span = (HorizontalSpan)this.horizontalSpans.get(index);
      // The span lies wholly left of the new range, so keep scanning.
      if (left > HorizontalSpan.rightOf(span))
      {
        index++;
        continue;
      }
      // The new range ends before this span starts, and because the list is sorted it fits in the
      // gap at this index.
      if (right < HorizontalSpan.leftOf(span))
      {
        this.horizontalSpans.add(index, new HorizontalSpan(left, right));
        this.horizontalSpansExpanded.add(index, new HorizontalSpan(left * this.resolutionX, expandedRight));
        return;
      }
      // Otherwise the ranges overlap or touch, so this span is widened in place rather than a new
      // one inserted.
      HorizontalSpan expandedSpan = (HorizontalSpan)this.horizontalSpansExpanded.get(index);
      if (left < HorizontalSpan.leftOf(span))
      {
        HorizontalSpan.setLeftOf(span, left);
        HorizontalSpan.setLeftOf(expandedSpan, left * this.resolutionX);
      }
      if (right > HorizontalSpan.rightOf(span))
      {
        HorizontalSpan.setRightOf(span, right);
        HorizontalSpan.setRightOf(expandedSpan, expandedRight);
      }
      // The loop reads index each time and does not use i, because each removal shifts the next
      // span down into that slot.
      index++;
      // absorb the following spans that the widened span now overlaps
      for (int i = index; i < size; i++)
      {
        HorizontalSpan nextSpan = (HorizontalSpan)this.horizontalSpans.get(index);
        if (HorizontalSpan.rightOf(span) < HorizontalSpan.leftOf(nextSpan))
          break;
        if (HorizontalSpan.rightOf(nextSpan) > HorizontalSpan.rightOf(span))
        {
          HorizontalSpan.setRightOf(span, HorizontalSpan.rightOf(nextSpan));
          HorizontalSpan.setRightOf(expandedSpan, HorizontalSpan.rightOf((HorizontalSpan)this.horizontalSpansExpanded.get(index)));
        }
        this.horizontalSpans.remove(index);
        this.horizontalSpansExpanded.remove(index);
      }
      return;
    }
    // No existing span reaches the new range, so it goes at the end.
    ArrayList<HorizontalSpan> spans = this.horizontalSpans;
    spans.add(spans.size(), new HorizontalSpan(left, right));
    ArrayList<HorizontalSpan> spansExpanded = this.horizontalSpansExpanded;
    spansExpanded.add(spansExpanded.size(), new HorizontalSpan(left * this.resolutionX, expandedRight));
  }

  /**
   * Takes ownership of rect and converts it to cell units in place, so callers pass a copy unless
   * they allow that mutation.
   */
  private void AddInternal(Rect rect)
  {
    // Validation uses pixel coordinates, before compression; inverted, empty or out-of-area
    // rectangles are ignored silently.
    if (!ValidateRect(rect))
      return;
    if (isZeroRect(rect))
      return;
    // Every step after this works in cell coordinates.
    CompressResolution(rect);
    // Bounds and spans only grow on an add, so they are extended directly and their shrink flags
    // stay as they are.
    AddToBounds(rect);
    AddImpl(rect);
    AddHorizontalSpan(rect.left, rect.right);
    AddVerticalSpan(rect.top, rect.bottom);
    // Only the rectangle list needs a rebuild, since its shape depends on the subclass.
    this.m_bRegionMayHaveChanged = true;
    this.m_strToString = null;
    this.m_strSerialized = null;
  }

  /**
   * Grows the cell bounding box to cover rect and refreshes its pixel copy.
   */
  private void AddToBounds(Rect rect)
  {
    // A zero box means nothing is stored yet, so the first rectangle becomes the bounds instead of
    // being unioned with the point 0,0.
    if (isZeroRect(this.bounds))
    {
      this.bounds.left = rect.left;
      this.bounds.top = rect.top;
      this.bounds.right = rect.right;
      this.bounds.bottom = rect.bottom;
    }
    else
    {
      if (rect.left < this.bounds.left)
        this.bounds.left = rect.left;
      if (rect.top < this.bounds.top)
        this.bounds.top = rect.top;
      if (rect.right > this.bounds.right)
        this.bounds.right = rect.right;
      if (rect.bottom > this.bounds.bottom)
        this.bounds.bottom = rect.bottom;
    }
    // Keeps boundsExpanded in step with bounds after each add.
    ExpandRect(this.bounds, this.boundsExpanded);
  }

  /**
   * Same merge as AddHorizontalSpan, applied to the row ranges top and bottom with resolutionY and
   * height.
   */
  private void AddVerticalSpan(int top, int bottom)
  {
    if (AddVerticalSpanImpl(top, bottom))
      return;
    int size = this.verticalSpans.size();
    // The pixel bottom edge is clipped to height, the same way the right edge is clipped to width.
    int expandedBottom = bottom * this.resolutionY;
    if (expandedBottom > this.height)
      expandedBottom = this.height;
    int index = 0;
    while (index < size)
    {
      VerticalSpan span = (VerticalSpan)this.verticalSpans.get(index);
      if (top > VerticalSpan.bottomOf(span))
      {
        index++;
        continue;
      }
      if (bottom < VerticalSpan.topOf(span))
      {
        this.verticalSpans.add(index, new VerticalSpan(top, bottom));
        this.verticalSpansExpanded.add(index, new VerticalSpan(top * this.resolutionY, expandedBottom));
        return;
      }
      VerticalSpan expandedSpan = (VerticalSpan)this.verticalSpansExpanded.get(index);
      if (top < VerticalSpan.topOf(span))
      {
        VerticalSpan.setTopOf(span, top);
        VerticalSpan.setTopOf(expandedSpan, top * this.resolutionY);
      }
      if (bottom > VerticalSpan.bottomOf(span))
      {
        VerticalSpan.setBottomOf(span, bottom);
        VerticalSpan.setBottomOf(expandedSpan, expandedBottom);
      }
      index++;
      // absorb the following spans that the widened span now overlaps
      for (int i = index; i < size; i++)
      {
        VerticalSpan nextSpan = (VerticalSpan)this.verticalSpans.get(index);
        if (VerticalSpan.bottomOf(span) < VerticalSpan.topOf(nextSpan))
          break;
        if (VerticalSpan.bottomOf(nextSpan) > VerticalSpan.bottomOf(span))
        {
          VerticalSpan.setBottomOf(span, VerticalSpan.bottomOf(nextSpan));
          VerticalSpan.setBottomOf(expandedSpan, VerticalSpan.bottomOf((VerticalSpan)this.verticalSpansExpanded.get(index)));
        }
        this.verticalSpans.remove(index);
        this.verticalSpansExpanded.remove(index);
      }
      return;
    }
    ArrayList<VerticalSpan> spans = this.verticalSpans;
    spans.add(spans.size(), new VerticalSpan(top, bottom));
    ArrayList<VerticalSpan> spansExpanded = this.verticalSpansExpanded;
    spansExpanded.add(spansExpanded.size(), new VerticalSpan(top * this.resolutionY, expandedBottom));
  }

  /**
   * Recomputes the cell bounding box from scratch, as the union of the current cell rectangles.
   */
  private void CalculateBounds()
  {
    // Called first so that rects reflects any change made since the last rebuild.
    GetRectList();
    int size = this.rects.size();
    if (size == 0)
    {
      this.bounds.left = 0;
      this.bounds.top = 0;
      this.bounds.right = 0;
      this.bounds.bottom = 0;
      return;
    }
    // Starting from the first rectangle instead of a zero box keeps regions away from the origin
    // from stretching to 0,0.
    CopyRect((Rect)this.rects.get(0), this.bounds);
    for (int i = 1; i < size; i++)
    {
      Rect rect = (Rect)this.rects.get(i);
      if (rect.left < this.bounds.left)
        this.bounds.left = rect.left;
      if (rect.top < this.bounds.top)
        this.bounds.top = rect.top;
      if (rect.right > this.bounds.right)
        this.bounds.right = rect.right;
      if (rect.bottom > this.bounds.bottom)
        this.bounds.bottom = rect.bottom;
    }
  }

  /**
   * Rebuilds both horizontal span lists by merging the left-right range of every current
   * rectangle.
   */
  private void CalculateHorizontalSpans()
  {
    GetRectList();
    this.horizontalSpans.clear();
    this.horizontalSpansExpanded.clear();
    // Goes through the rectangles in reverse; the merge gives the same sorted, joined result for
    // any order.
    for (int i = -1 + this.rects.size(); i >= 0; i--)
    {
      Rect rect = (Rect)this.rects.get(i);
      AddHorizontalSpan(rect.left, rect.right);
    }
  }

  /**
   * Rebuilds both vertical span lists from the top-bottom range of every current rectangle.
   */
  private void CalculateVerticalSpans()
  {
    GetRectList();
    this.verticalSpans.clear();
    this.verticalSpansExpanded.clear();
    for (int i = -1 + this.rects.size(); i >= 0; i--)
    {
      Rect rect = (Rect)this.rects.get(i);
      AddVerticalSpan(rect.top, rect.bottom);
    }
  }

  private static void ClearRect(Rect rect)
  {
    rect.bottom = 0;
    rect.right = 0;
    rect.top = 0;
    rect.left = 0;
  }

  private static Rect CloneRect(Rect rect)
  {
    if (rect == null)
      return null;
    return new Rect(rect.left, rect.top, rect.right, rect.bottom);
  }

  // converts pixel coordinates to cell coordinates, rounding the far edges up
  private void CompressResolution(Rect rect)
  {
    // Near edges round down and far edges round up, so the cells cover every pixel touched: with
    // resolution 8, left 10 and right 20 become cells 1 and 3.
    rect.left /= this.resolutionX;
    rect.top /= this.resolutionY;
    rect.right = ((rect.right + -1 + this.resolutionX) / this.resolutionX);
    rect.bottom = ((rect.bottom + -1 + this.resolutionY) / this.resolutionY);
  }

  /**
   * Gives this instance its own collections and rects; clone calls it so that the copy shares none
   * of them with the original.
   */
  private void ConstructDeepParts()
  {
    this.rects = newList();
    this.m_listRectsExpanded = newList();
    this.bounds = new Rect(0, 0, 0, 0);
    this.boundsExpanded = new Rect(0, 0, 0, 0);
    this.horizontalSpans = new ArrayList();
    this.horizontalSpansExpanded = new ArrayList();
    this.verticalSpans = new ArrayList();
    this.verticalSpansExpanded = new ArrayList();
  }

  /**
   * Copies the four sides in place; does nothing if either argument is null.
   */
  private static void CopyRect(Rect source, Rect destination)
  {
    if ((source == null) || (destination == null))
      return;
    destination.left = source.left;
    destination.top = source.top;
    destination.right = source.right;
    destination.bottom = source.bottom;
  }

  // converts cell coordinates back to pixel coordinates, clipped to the region size
  private Rect ExpandRect(Rect source, Rect destination)
  {
    int left = source.left * this.resolutionX;
    int top = source.top * this.resolutionY;
    // Cells 1 to 3 with resolutionX 8 map to pixels 8 to 24, and the right edge is then clipped to
    // width.
    int right = source.right * this.resolutionX;
    if (right > this.width)
      right = this.width;
    int bottom = source.bottom * this.resolutionY;
    if (bottom > this.height)
      bottom = this.height;
    // With no destination a new Rect is allocated; otherwise the destination is overwritten and
    // returned.
    if (destination == null)
      return new Rect(left, top, right, bottom);
    destination.left = left;
    destination.top = top;
    destination.right = right;
    destination.bottom = bottom;
    return destination;
  }

  /**
   * Rebuilds the pixel list from the cell list, one new Rect per entry and in the same order.
   */
  private void ExpandRegionRects()
  {
    this.m_listRectsExpanded.clear();
    Iterator iterator = this.rects.iterator();
    while (iterator.hasNext())
      this.m_listRectsExpanded.add(ExpandRect((Rect)iterator.next(), null));
  }

  /**
   * Takes ownership of rect and converts it to cells in place, like AddInternal.
   */
  private void RemoveInternal(Rect rect)
  {
    if (!ValidateRect(rect))
      return;
    if (isZeroRect(rect))
      return;
    CompressResolution(rect);
    // The subclass reports whether anything was actually removed; if nothing was, all caches stay
    // valid.
    if (!RemoveImpl(rect))
      return;
    // Removing area can shrink bounds and spans, so all of them are marked for a full
    // recalculation.
    this.m_bRegionMayHaveChanged = true;
    this.m_bBoundsMayHaveShrunk = true;
    this.m_bHorizontalSpansMayHaveShrunk = true;
    this.m_bVerticalSpansMayHaveShrunk = true;
    this.m_strToString = null;
    this.m_strSerialized = null;
  }

  /**
   * Writes the result of removing rect into target, or into a clone when target is null. This
   * region itself is not changed, and a null rect returns null.
   */
  private Region SubtractInternal(Rect rect, Region target)
  {
    if (rect == null)
      return null;
    // A supplied target is first overwritten with this region's full state; copyFrom requires the
    // same runtime class.
    if (target == null)
      target = clone();
    else
      target.copyFrom(this);
    // Removes a copy, so the caller's rect is not converted to cells.
    target.RemoveInternal(CloneRect(rect));
    return target;
  }

  /**
   * Writes the result of adding rect into target, or into a clone when target is null, leaving
   * this region unchanged.
   */
  private Region SumInternal(Rect rect, Region target)
  {
    // Invalid rectangles return null before any target is touched; a valid rect is added as given
    // and so is converted to cells in place.
    if (!ValidateRect(rect))
      return null;
    if (target == null)
      target = clone();
    else
      target.copyFrom(this);
    target.AddInternal(rect);
    return target;
  }

  /**
   * Accepts only rectangles inside the pixel area with positive width and height; equal edges
   * count as empty and are rejected.
   */
  private boolean ValidateRect(Rect rect)
  {
    if (rect.left < 0)
      return false;
    if (rect.top < 0)
      return false;
    if (rect.right > this.width)
      return false;
    if (rect.bottom > this.height)
      return false;
    if (rect.left >= rect.right)
      return false;
    return rect.top < rect.bottom;
  }

  /**
   * Regions hold their rectangle lists as linked lists.
   */
  static List newList()
  {
    return new LinkedList();
  }

  /**
   * The all-zero rect serves as the empty marker for bounds and for inputs to add and remove.
   */
  static boolean isZeroRect(Rect rect)
  {
    return (rect.left == 0) && (rect.top == 0) && (rect.right == 0) && (rect.bottom == 0);
  }

  /**
   * Subclass hooks for span merging, storage, rebuilding rects, clearing, point tests, copying and
   * comparison; the base class calls them at fixed points in add, remove, query, copyFrom and
   * Same.
   */
  protected abstract boolean AddHorizontalSpanImpl(int left, int right);

  protected abstract void AddImpl(Rect rect);

  protected abstract boolean AddVerticalSpanImpl(int top, int bottom);

  protected abstract void CalculateRectList();

  protected abstract void ClearImpl();

  /**
   * Object.clone copies scalars, flags and cached strings, and then the copy's collections and
   * bounds are replaced with new empty ones.
   */
  @Override
  public Region clone()
  {
    try
    {
      Region region = (Region)super.clone();
      // Without this, the clone and the original would share and change the same lists and rects.
      region.ConstructDeepParts();
      return region;
    }
    catch (CloneNotSupportedException e)
    {
      throw new AssertionError();
    }
  }

  protected abstract boolean ContainsPoint(int x, int y);

  protected abstract void CopyFromImpl(Region region);

  /**
   * Returns the pixel span list and rebuilds it first only after a remove, since adds keep it
   * current. The returned list is the live internal one.
   */
  public ArrayList<HorizontalSpan> GetHorizontalSpans()
  {
    if (!this.m_bHorizontalSpansMayHaveShrunk)
      return this.horizontalSpansExpanded;
    CalculateHorizontalSpans();
    this.m_bHorizontalSpansMayHaveShrunk = false;
    return this.horizontalSpansExpanded;
  }

  protected abstract boolean GetHorizontalSpansExpandedImpl();

  /**
   * Returns the live pixel rectangle list, asking the subclass to rebuild rects only when an add
   * or remove has happened since the last call.
   */
  public List<Rect> GetRectList()
  {
    if (!this.m_bRegionMayHaveChanged)
      return this.m_listRectsExpanded;
    // The subclass must refresh rects before ExpandRegionRects reads it.
    CalculateRectList();
    ExpandRegionRects();
    this.m_bRegionMayHaveChanged = false;
    return this.m_listRectsExpanded;
  }

  /**
   * Same caching as GetHorizontalSpans, for the row ranges.
   */
  public ArrayList<VerticalSpan> GetVerticalSpans()
  {
    if (!this.m_bVerticalSpansMayHaveShrunk)
      return this.verticalSpansExpanded;
    CalculateVerticalSpans();
    this.m_bVerticalSpansMayHaveShrunk = false;
    return this.verticalSpansExpanded;
  }

  protected abstract boolean GetVerticalSpansExpandedImpl();

  /**
   * Overloads that take four ints build a new Rect, so the caller's values are never changed.
   */
  public void Subtract(int left, int top, int right, int bottom, Region target)
  {
    SubtractInternal(new Rect(left, top, right, bottom), target);
  }

  public void Sum(int left, int top, int right, int bottom, Region target)
  {
    SumInternal(new Rect(left, top, right, bottom), target);
  }

  public void Add(int left, int top, int right, int bottom)
  {
    AddInternal(new Rect(left, top, right, bottom));
  }

  public Region Subtract(int left, int top, int right, int bottom)
  {
    return SubtractInternal(new Rect(left, top, right, bottom), null);
  }

  public Region Sum(int left, int top, int right, int bottom)
  {
    return SumInternal(new Rect(left, top, right, bottom), null);
  }

  public void Remove(int left, int top, int right, int bottom)
  {
    RemoveInternal(new Rect(left, top, right, bottom));
  }

  /**
   * Add, Remove and the Sum overloads that take a Rect copy it first, so the caller's Rect stays
   * in pixel units.
   */
  public void Add(Rect rect)
  {
    if (rect == null)
      return;
    AddInternal(CloneRect(rect));
  }

  public void Add(List<Rect> list)
  {
    if (list == null)
      return;
    Add(list, false);
  }

  public void Subtract(Rect rect, Region target)
  {
    SubtractInternal(rect, target);
  }

  public void Sum(Rect rect, Region target)
  {
    if (rect == null)
      return;
    SumInternal(CloneRect(rect), target);
  }

  public Region Subtract(Rect rect)
  {
    return SubtractInternal(rect, null);
  }

  public Region Sum(Rect rect)
  {
    if (rect == null)
      return null;
    return SumInternal(CloneRect(rect), null);
  }

  public void Remove(Rect rect)
  {
    if (rect == null)
      return;
    RemoveInternal(CloneRect(rect));
  }

  /**
   * With useDirectly true, rect itself is converted to cell units in place and the caller sees it
   * change.
   */
  public void Remove(Rect rect, boolean useDirectly)
  {
    if (rect == null)
      return;
    if (useDirectly)
    {
      RemoveInternal(rect);
      return;
    }
    RemoveInternal(CloneRect(rect));
  }

  /**
   * Removes every rectangle of other from the target or clone, one copied pixel rect at a time,
   * leaving both this region and other unchanged.
   */
  private Region SubtractInternal(Region other, Region target)
  {
    if (other == null)
      return null;
    if (target == null)
      target = clone();
    else
      target.copyFrom(this);
    // Reads other's pixel list, which rebuilds other's caches if they are stale.
    Iterator iterator = other.GetRectList().iterator();
    while (iterator.hasNext())
      target.RemoveInternal(CloneRect((Rect)iterator.next()));
    return target;
  }

  /**
   * Adds every pixel rectangle of other to the target or clone, copying each so that other's list
   * is not converted to cells.
   */
  private Region SumInternal(Region other, Region target)
  {
    if (other == null)
      return null;
    if (target == null)
      target = clone();
    else
      target.copyFrom(this);
    Iterator iterator = other.GetRectList().iterator();
    while (iterator.hasNext())
      target.AddInternal(CloneRect((Rect)iterator.next()));
    return target;
  }

  /**
   * Adds each Rect in the list in turn; null entries are skipped by the single-rect overload.
   */
  private void Add(List<Rect> list, boolean useDirectly)
  {
    if (list == null)
      return;
    Iterator iterator = list.iterator();
    while (iterator.hasNext())
      Add((Rect)iterator.next(), useDirectly);
  }

  private void Add(Rect rect, boolean useDirectly)
  {
    if (rect == null)
      return;
    if (useDirectly)
    {
      AddInternal(rect);
      return;
    }
    AddInternal(CloneRect(rect));
  }

  /**
   * These overloads copy rect unless useDirectly is true.
   */
  public Region Subtract(Rect rect, boolean useDirectly)
  {
    if (rect == null)
      return null;
    if (!useDirectly)
      rect = CloneRect(rect);
    return SubtractInternal(rect, null);
  }

  public Region Sum(Rect rect, boolean useDirectly)
  {
    if (rect == null)
      return null;
    if (!useDirectly)
      rect = CloneRect(rect);
    return SumInternal(rect, null);
  }

  public void Subtract(Rect rect, boolean useDirectly, Region target)
  {
    if (rect == null)
      return;
    if (!useDirectly)
      rect = CloneRect(rect);
    SubtractInternal(rect, target);
  }

  public void Sum(Rect rect, boolean useDirectly, Region target)
  {
    if (rect == null)
      return;
    if (!useDirectly)
      rect = CloneRect(rect);
    SumInternal(rect, target);
  }

  public void Subtract(Region other, Region target)
  {
    SubtractInternal(other, target);
  }

  public void Sum(Region other, Region target)
  {
    SumInternal(other, target);
  }

  public Region Subtract(Region other)
  {
    return SubtractInternal(other, null);
  }

  public Region Sum(Region other)
  {
    return SumInternal(other, null);
  }

  /**
   * Returns the live pixel bounding box, recomputing it only after a remove.
   */
  private Rect GetBounds()
  {
    if (!this.m_bBoundsMayHaveShrunk)
      return this.boundsExpanded;
    CalculateBounds();
    ExpandRect(this.bounds, this.boundsExpanded);
    this.m_bBoundsMayHaveShrunk = false;
    return this.boundsExpanded;
  }

  /**
   * Brings bounds up to date if a remove may have shrunk it, so that the zero test below is
   * accurate.
   */
  public boolean IsEmpty()
  {
    if (this.m_bBoundsMayHaveShrunk)
    {
      CalculateBounds();
      ExpandRect(this.bounds, this.boundsExpanded);
      this.m_bBoundsMayHaveShrunk = false;
    }
    // Tests the cell box; an empty rectangle list leaves it all zero.
    return isZeroRect(this.bounds);
  }

  protected abstract boolean RemoveImpl(Rect rect);

  /**
   * Checks for equal size and grid, then equal pixel bounds, then defers to SameImpl for the same
   * subclass. Rectangles are compared in order only when no verdict was reached, so the same area
   * split into different rectangles compares unequal here.
   */
  public boolean Same(Region other)
  {
    if (other == null)
      return false;
    if (this.width != other.width)
      return false;
    if (this.height != other.height)
      return false;
    if (this.cellCountX != other.cellCountX)
      return false;
    if (this.cellCountY != other.cellCountY)
      return false;
    // GetBounds may recompute either region's bounds, and through it its rectangle list.
    if (!GetBounds().equals(other.GetBounds()))
      return false;
    // SameImpl is consulted only between identical classes; NO_COMPARISON_MADE falls through to
    // the rectangle comparison.
    if (getClass() == other.getClass())
    {
      ComparisonResult result = SameImpl(other);
      if (result == ComparisonResult.SAME)
        return true;
      if (result == ComparisonResult.DIFFERENT)
        return false;
    }
    // Compares cell rectangles position by position, so the order of the lists matters.
    int size = this.rects.size();
    if (size != other.rects.size())
      return false;
    for (int i = 0; i < size; i++)
    {
      Rect rect = (Rect)this.rects.get(i);
      Rect otherRect = (Rect)other.rects.get(i);
      if ((rect.left != otherRect.left) || (rect.top != otherRect.top) || (rect.right != otherRect.right) || (rect.bottom != otherRect.bottom))
        return false;
    }
    return true;
  }

  protected abstract ComparisonResult SameImpl(Region other);

  /**
   * Writes each pixel rectangle as left,top-right,bottom followed by a space, so 0,0,8,16 becomes
   * "0,0-8,16 "; an empty region gives an empty string. The result is cached until the next add,
   * remove or clear.
   */
  public String SerializeToString()
  {
    if (this.m_strSerialized != null)
      return this.m_strSerialized;
    GetRectList();
    StringBuilder builder = new StringBuilder();
    Iterator iterator = this.m_listRectsExpanded.iterator();
    while (iterator.hasNext())
    {
      Rect rect = (Rect)iterator.next();
      builder.append(rect.left);
      builder.append(',');
      builder.append(rect.top);
      builder.append('-');
      builder.append(rect.right);
      builder.append(',');
      builder.append(rect.bottom);
      // Every entry, including the last, ends with a trailing space.
      builder.append(' ');
    }
    this.m_strSerialized = builder.toString();
    return this.m_strSerialized;
  }

  /**
   * Overwrites this region with a deep copy of source's state and then calls CopyFromImpl for
   * subclass data.
   */
  void copyFrom(Region source)
  {
    // The two objects must be the same concrete class, or CopyFromImpl would receive a different
    // shape type.
    if (getClass() != source.getClass())
      throw new AssertionError();
    this.width = source.width;
    this.height = source.height;
    this.resolutionX = source.resolutionX;
    this.resolutionY = source.resolutionY;
    this.cellCountX = source.cellCountX;
    this.cellCountY = source.cellCountY;
    // The change flag and cached strings travel with the data, so the copy's caches match what it
    // was given.
    this.m_bRegionMayHaveChanged = source.m_bRegionMayHaveChanged;
    this.m_strToString = source.m_strToString;
    this.m_strSerialized = source.m_strSerialized;
    CopyRect(source.boundsExpanded, this.boundsExpanded);
    CopyRect(source.bounds, this.bounds);
    this.rects.clear();
    if (source.rects != null)
    {
      Iterator rectIterator = source.rects.iterator();
      while (rectIterator.hasNext())
      {
        Rect rect = (Rect)rectIterator.next();
        this.rects.add(CloneRect(rect));
      }
    }
    this.m_listRectsExpanded.clear();
    if (source.m_listRectsExpanded != null)
    {
      Iterator expandedRectIterator = source.m_listRectsExpanded.iterator();
      while (expandedRectIterator.hasNext())
      {
        Rect rect = (Rect)expandedRectIterator.next();
        this.m_listRectsExpanded.add(CloneRect(rect));
      }
    }
    this.horizontalSpans.clear();
    if (source.horizontalSpans != null)
    {
      Iterator horizontalIterator = source.horizontalSpans.iterator();
      while (horizontalIterator.hasNext())
      {
        HorizontalSpan span = (HorizontalSpan)horizontalIterator.next();
        this.horizontalSpans.add(new HorizontalSpan(HorizontalSpan.leftOf(span), HorizontalSpan.rightOf(span)));
      }
    }
    this.horizontalSpansExpanded.clear();
    if (source.horizontalSpansExpanded != null)
    {
      Iterator horizontalExpandedIterator = source.horizontalSpansExpanded.iterator();
      while (horizontalExpandedIterator.hasNext())
      {
        HorizontalSpan span = (HorizontalSpan)horizontalExpandedIterator.next();
        this.horizontalSpansExpanded.add(new HorizontalSpan(HorizontalSpan.leftOf(span), HorizontalSpan.rightOf(span)));
      }
    }
    this.verticalSpans.clear();
    if (source.verticalSpans != null)
    {
      Iterator verticalIterator = source.verticalSpans.iterator();
      while (verticalIterator.hasNext())
      {
        VerticalSpan span = (VerticalSpan)verticalIterator.next();
        this.verticalSpans.add(new VerticalSpan(VerticalSpan.topOf(span), VerticalSpan.bottomOf(span)));
      }
    }
    this.verticalSpansExpanded.clear();
    if (source.verticalSpansExpanded != null)
    {
      Iterator verticalExpandedIterator = source.verticalSpansExpanded.iterator();
      while (verticalExpandedIterator.hasNext())
      {
        VerticalSpan span = (VerticalSpan)verticalExpandedIterator.next();
        this.verticalSpansExpanded.add(new VerticalSpan(VerticalSpan.topOf(span), VerticalSpan.bottomOf(span)));
      }
    }
    // Called last, so the subclass sees the base state already copied.
    CopyFromImpl(source);
  }

  /**
   * Empties the region and every derived structure, leaving it consistent so that no query needs a
   * recalculation.
   */
  public void clear()
  {
    this.rects.clear();
    this.m_listRectsExpanded.clear();
    ClearRect(this.bounds);
    ClearRect(this.boundsExpanded);
    this.m_strToString = null;
    this.m_strSerialized = null;
    // Clearing the flags is consistent here because the empty lists and zero bounds are already
    // correct.
    this.m_bRegionMayHaveChanged = false;
    this.m_bBoundsMayHaveShrunk = false;
    this.m_bHorizontalSpansMayHaveShrunk = false;
    this.m_bVerticalSpansMayHaveShrunk = false;
    this.horizontalSpans.clear();
    this.horizontalSpansExpanded.clear();
    this.verticalSpans.clear();
    this.verticalSpansExpanded.clear();
    ClearImpl();
  }

  /**
   * Flattens the pixel rectangles into left, top, right, bottom groups of four, so two rectangles
   * give an array of length 8.
   */
  public int[] toIntArray()
  {
    GetRectList();
    int size = this.m_listRectsExpanded.size();
    int[] values = new int[size * 4];
    for (int i = 0; i < size; i++)
    {
      Rect rect = (Rect)this.m_listRectsExpanded.get(i);
      values[(i * 4)] = rect.left;
      values[(i * 4 + 1)] = rect.top;
      values[(i * 4 + 2)] = rect.right;
      values[(i * 4 + 3)] = rect.bottom;
    }
    return values;
  }

  /**
   * Describes the pixel bounds and rectangles. Once built, the text is cached and returned for
   * later calls whatever singleLine they pass, until an add, remove or clear resets it.
   */
  public String toStringDetails(boolean singleLine)
  {
    // Returns the cached text as is, even when singleLine differs from the call that built it.
    if (this.m_strToString != null)
      return this.m_strToString;
    GetRectList();
    String separator;
    if (singleLine)
      separator = ".  ";
    else
      separator = "\n";
    StringBuilder builder = new StringBuilder();
    builder.append("Region is bounded by " + GetBounds().toString());
    builder.append(separator);
    builder.append("Region contains ");
    builder.append(this.m_listRectsExpanded.size());
    builder.append(" rectangle:");
    // In single-line mode the separator changes twice: two spaces after the header, then a comma
    // and space between rectangles.
    if (singleLine)
      separator = "  ";
    builder.append(separator);
    if (singleLine)
      separator = ", ";
    Iterator iterator = this.m_listRectsExpanded.iterator();
    while (iterator.hasNext())
    {
      Rect rect = (Rect)iterator.next();
      builder.append(rect.toString());
      builder.append(separator);
    }
    this.m_strToString = builder.toString();
    return this.m_strToString;
  }

  /**
   * Verdict from SameImpl; NO_COMPARISON_MADE makes Same fall back to comparing rectangle lists.
   */
  protected static enum ComparisonResult
  {
    SAME,
    DIFFERENT,
    NO_COMPARISON_MADE
  }

  /**
   * Mutable row range with exclusive-end semantics that mirror Rect; the region changes it in
   * place through the static accessors while merging.
   */
  public static class VerticalSpan
  {
    private int top;
    private int bottom;

    VerticalSpan(int top, int bottom)
    {
      this.top = top;
      this.bottom = bottom;
    }

    static int bottomOf(VerticalSpan span)
    {
      return span.bottom;
    }

    static int topOf(VerticalSpan span)
    {
      return span.top;
    }

    static void setBottomOf(VerticalSpan span, int bottom)
    {
      span.bottom = bottom;
    }

    static void setTopOf(VerticalSpan span, int top)
    {
      span.top = top;
    }

    void setBottom(int bottom)
    {
      this.bottom = bottom;
    }

    void setTop(int top)
    {
      this.top = top;
    }

    public int getBottom()
    {
      return this.bottom;
    }

    public int getTop()
    {
      return this.top;
    }
  }

  /**
   * Mutable column range, edited in place through the static accessors by AddHorizontalSpan and
   * copied field by field by copyFrom.
   */
  static class HorizontalSpan
  {
    private int left;
    private int right;

    HorizontalSpan(int left, int right)
    {
      this.left = left;
      this.right = right;
    }

    /**
     * The static helpers and the instance getters and setters reach the same two fields.
     */
    static int leftOf(HorizontalSpan span)
    {
      return span.left;
    }

    static int rightOf(HorizontalSpan span)
    {
      return span.right;
    }

    static void setLeftOf(HorizontalSpan span, int left)
    {
      span.left = left;
    }

    static void setRightOf(HorizontalSpan span, int right)
    {
      span.right = right;
    }

    int getLeft()
    {
      return this.left;
    }

    int getRight()
    {
      return this.right;
    }

    void setLeft(int left)
    {
      this.left = left;
    }

    void setRight(int right)
    {
      this.right = right;
    }
  }
}
