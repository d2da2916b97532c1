/*
 * Binds a layout whose root view is itself the RecyclerView, so no child lookup is needed.
 * rootView and recyclerView refer to the same object.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.LayoutIds;

public final class RecyclerBinding {
    private final RecyclerView rootView;
    public final RecyclerView recyclerView;

    private RecyclerBinding(RecyclerView rootView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    /**
     * Throws only on a null view. A non-null view that is not a RecyclerView fails with
     * ClassCastException at the cast below, and no id is reported.
     */
    public static RecyclerBinding bind(View view) {
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        RecyclerView recyclerView = (RecyclerView) view;
        return new RecyclerBinding(recyclerView, recyclerView);
    }

    public static RecyclerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.recycler, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public RecyclerView getRoot() {
        return rootView;
    }
}
