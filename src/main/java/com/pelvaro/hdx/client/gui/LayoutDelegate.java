/*
 * Places a DelegatingView's children at a point supplied by a cursor listener. Measuring passes
 * the parent's own measure specs to every child. Layout asks pointSource to write the current
 * point into the shared bounds object, then puts each non-GONE child's top-left corner there at
 * its measured size. Subclasses reuse pointSource and bounds and call up for the default
 * visibility handling.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;

import app.geometry.Point2;

import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;

public class LayoutDelegate implements DelegatingView.ViewDelegate {
    final SessionUi.CursorListener pointSource;
    /**
     * Reused point that the listener fills on each layout pass, so layout allocates nothing. It is
     * only current right after onCursorChanged.
     */
    final Point2 bounds;

    public LayoutDelegate(SessionUi.CursorListener source) {
        this.bounds = new Point2();
        this.pointSource = source;
    }

    @Override
    public void onMeasure2(final DelegatingView view,
                                   final int widthMeasureSpec,
                                   final int heightMeasureSpec) {
        view.superOnMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < view.getChildCount(); i++) {
            // Children get the parent's unmodified specs, with no padding or margin subtracted.
            view.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onVisibilityChanged2(final DelegatingView view,
                                            final int visibility) {
        // Forwards to the view's own base handling. Overriding delegates call this first to keep
        // it.
        view.superOnVisibilityChanged(visibility);
    }

    @Override
    public void onLayout2(final DelegatingView view,
                                  final boolean causedByChange /* unused */,
                                  final int left  /* unused */,
                                  final int top   /* unused */,
                                  final int right /* unused */,
                                  final int bottom/* unused */) {
        pointSource.onCursorChanged(bounds);
        final int x = bounds.getX();
        final int y = bounds.getY();
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);
            if (child.getVisibility() == DelegatingView.GONE) {
                continue;
            }
            // For a point (120, 40) and a child measured 30x20, the child occupies (120, 40, 150,
            // 60). The left/top/right/bottom arguments are ignored.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
