package com.pelvaro.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dirty region the thinwire renderer repaints: rects are held in cells of the given resolution, kept
 * disjoint, and neighbours that line up are merged.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionOrderedRectsTest {

    @Test
    public void mergesNeighboursSplitsOnRemovalAndCoversWholeCells() {
        RegionOrderedRects region = new RegionOrderedRects(100, 100, 1, 1);
        region.Add(0, 0, 10, 10);
        region.Add(10, 0, 20, 10);
        assertRects(region.GetRectList(), new Rect(0, 0, 20, 10));

        region.Remove(5, 0, 15, 10);
        assertRects(region.GetRectList(), new Rect(0, 0, 5, 10), new Rect(15, 0, 20, 10));

        // A rect stacked exactly under another joins it.
        region.Add(0, 10, 5, 20);
        assertRects(region.GetRectList(), new Rect(0, 0, 5, 20), new Rect(15, 0, 20, 10));

        // At 16-pixel cells, pixels 17..33 dirty cells 1..2 whole.
        RegionOrderedRects cells = new RegionOrderedRects(100, 100, 16, 16);
        cells.Add(17, 17, 33, 33);
        assertRects(cells.GetRectList(), new Rect(16, 16, 48, 48));
    }

    private static void assertRects(List<Rect> actual, Rect... expected) {
        assertEquals(java.util.Arrays.asList(expected).toString(), actual.toString());
    }
}
