/*
 * Binds a layout whose ConstraintLayout root holds a RecyclerView and a Button. bind looks both up
 * by id, recycler first, and throws a NullPointerException naming whichever id was missing.
 * inflate builds the layout and routes it through bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public final class ListItemBinding {
    private final ConstraintLayout rootView;
    public final RecyclerView recyclerView;
    public final Button button;

    private ListItemBinding(ConstraintLayout rootView, RecyclerView recyclerView, Button button) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.button = button;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * If the recycler is missing, id still holds list_recycler_view. The button is then never
     * looked up, and the message names the recycler.
     */
    public static ListItemBinding bind(View view) {
        int id = ViewIds.list_recycler_view;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            id = ViewIds.list_button;
            Button button = (Button) ViewBindings.findChildViewById(view, id);
            if (button != null) {
                return new ListItemBinding((ConstraintLayout) view, recyclerView, button);
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    /**
     * attach true needs a non-null viewGroup, because addView is called on it after inflation.
     */
    public static ListItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.list_item, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
