/*
 * Draws a divider drawable below each visible RecyclerView child except the last, spanning the
 * parent's width inside its left and right padding. The constructor loads the app's list divider
 * and installs it on the base class when it resolves. onDraw then reuses that same drawable,
 * moving its bounds once per child.
 */
package app.divider;

import app.resources2.ShortcutIcons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class ListDividerDecoration extends DividerItemDecoration {

    private Drawable divider;

    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
        divider = context.getDrawable(ShortcutIcons.listDivider);
        if (divider != null) {
            setDrawable(divider);
        }
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int leftPadding = parent.getPaddingLeft();
        // This is the right edge of the divider, the parent's width minus its right padding, not a
        // padding amount.
        int rightPadding = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        // no divider after the last child
        for (int i = 0; i <= childCount - 2; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            int topPadding = child.getBottom() + params.bottomMargin;
            int bottomPadding = topPadding + divider.getIntrinsicHeight();

            divider.setBounds(leftPadding, topPadding, rightPadding, bottomPadding);
            divider.draw(c);
        }
    }
}
