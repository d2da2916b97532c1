/*
 * Wraps an inflated coordinator container so its CoordinatorLayout child is reachable as a typed
 * field. inflate creates the view tree and hands it to bind. bind looks the child up by id, throws
 * if it is absent, and uses the root FrameLayout as both rootView and container.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public final class CoordinatorBinding {
    private final FrameLayout rootView;
    public final CoordinatorLayout coordinatorLayout;
    public final FrameLayout container;

    private CoordinatorBinding(FrameLayout rootView, CoordinatorLayout coordinatorLayout, FrameLayout container) {
        this.rootView = rootView;
        this.coordinatorLayout = coordinatorLayout;
        this.container = container;
    }

    public static CoordinatorBinding bind(View view) {
        int id = ViewIds.coordinator_layout;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ViewBindings.findChildViewById(view, id);
        if (coordinatorLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        FrameLayout container = (FrameLayout) view;
        return new CoordinatorBinding(container, coordinatorLayout, container);
    }

    /**
     * attachToRoot stays false so the inflater returns the new root rather than viewGroup.
     * Attaching is done by addView, which needs a non-null viewGroup when attach is true.
     */
    public static CoordinatorBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.coordinator_container, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
