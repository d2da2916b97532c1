/*
 * Adds the same pixel spacing, read once from a dimension resource, on all four sides of every
 * item.
 */
package com.pelvaro.client.Receiver.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.DimenIds;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(Context context)
    {
        spacing = context.getResources().getDimensionPixelSize(DimenIds.itemSpacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each item gets spacing on every edge, so two neighbouring items end up two spacings
        // apart.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
