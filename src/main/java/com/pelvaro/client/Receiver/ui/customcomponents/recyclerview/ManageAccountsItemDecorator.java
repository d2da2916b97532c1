package com.pelvaro.client.Receiver.ui.customcomponents.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.pelvaro.Receiver_Classic.R;
import androidx.core.content.ContextCompat;

/**
 * Draws horizontal dividers between the visible children of a RecyclerView using the list_divider
 * drawable. Each divider spans the width inside the horizontal padding and starts just below a
 * child's bottom margin. The orientation argument is passed only to the superclass, and the
 * overriding onDraw does not call it.
 */
public class ManageAccountsItemDecorator extends DividerItemDecoration
{
    private Drawable dividerDrawable;

    public ManageAccountsItemDecorator(Context context, int orientation) {
        super(context, orientation);
        this.dividerDrawable = ContextCompat.getDrawable(context, R.drawable.list_divider);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The left and right bounds are the same for every divider and are computed once.
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        // no divider after the last child
        int childCount = parent.getChildCount();
        // The loop stops one short of the last child, so zero or one child draws nothing and three
        // children draw two dividers.
        for (int i = 0; i <= childCount - 2; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // For example, a child bottom of 100 with a margin of 8 and a drawable height of 2
            // gives bounds from 108 to 110.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + dividerDrawable.getIntrinsicHeight();

            dividerDrawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            dividerDrawable.draw(c);
        }
    }
}
