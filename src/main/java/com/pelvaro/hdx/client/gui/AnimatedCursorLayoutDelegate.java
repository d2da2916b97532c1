/*
 * Lays out an animated cursor image centred on the pointer position and plays its frame animation
 * for a short burst each time the view becomes visible. It reuses LayoutDelegate's cursor source
 * and bounds point, adds a hot-spot offset and a fixed square size, and keeps a generation counter
 * so that only the most recent show hides the view again.
 */
package com.pelvaro.hdx.client.gui;

import app.resources.ViewIds;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;

public class AnimatedCursorLayoutDelegate extends LayoutDelegate {
    /**
     * Half the side of the square each child is laid out in. Integer division drops an odd pixel,
     * so a size of 33 gives 16 and a 32-pixel square.
     */
    private final int halfSize;
    private short blinkCount = 0;

    public AnimatedCursorLayoutDelegate(final SessionUi.CursorListener pointSource,
                                           final int animatedCursorSize) {
        super(pointSource);
        halfSize = animatedCursorSize/2;
    }

    @Override
    public void onVisibilityChanged2(final DelegatingView view,
                                    final int visibility) {
        super.onVisibilityChanged2(view, visibility);
        if (visibility != DelegatingView.VISIBLE) {
            return;
        }
        view.requestLayout();
        final View animatedCursor = view.findViewById(ViewIds.animatedCursor);
        final AnimationDrawable animation = (AnimationDrawable)animatedCursor.getBackground();
        // Passing true as the second argument restarts from the first frame, so every show replays
        // the whole animation instead of resuming it.
        animation.setVisible(true,true);
        animation.start();

        // Each show takes a new generation, and a delayed hide from an earlier show then sees a
        // newer blinkCount and does nothing. Showing twice 1 s apart keeps the cursor up until 2.5
        // s after the second show. Wrapping past the short range still leaves the equality check
        // working.
        final short generation = ++blinkCount;
        // Hide the animation after a few blinks:
        view.postDelayed(() -> {
            if (generation == blinkCount) {
                view.setVisibility(DelegatingView.GONE);
            }
        }, 2500);
    }

    @Override
    public void onLayout2(final DelegatingView view,
                                final boolean causedByChange /* unused */,
                                final int left  /* unused */,
                                final int top   /* unused */,
                                final int right /* unused */,
                                final int bottom/* unused */) {

        this.pointSource.onCursorChanged(bounds);
        // note: 2,8 are the adjustments for the animated cursor hot spot.
        final int x = 2+bounds.getX();
        final int y = 8+bounds.getY();
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);
            if (child.getVisibility() == DelegatingView.GONE) continue;
            // For a cursor point (100, 50) and halfSize 16, the hot spot is (102, 58) and the
            // child gets (86, 42, 118, 74).
            child.layout(x-halfSize, y-halfSize, x+halfSize, y+halfSize);
        }
    }
}
