/*
 * Wraps a layout made of a single RecyclerView. It exposes that view both as the root and as the
 * recyclerView field, and the two always hold the same instance.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.LayoutIds;

public final class RecyclerListBinding {
    private final RecyclerView rootView;
    public final RecyclerView recyclerView;

    private RecyclerListBinding(RecyclerView rootView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    /**
     * A null view is rejected with a NullPointerException whose message is rootView. Any other
     * view is cast directly, so the wrong class throws ClassCastException.
     */
    public static RecyclerListBinding bind(View view) {
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        RecyclerView recyclerView = (RecyclerView) view;
        return new RecyclerListBinding(recyclerView, recyclerView);
    }

    public static RecyclerListBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.recycler_list, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public RecyclerView getRoot() {
        return rootView;
    }
}
