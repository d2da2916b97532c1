/*
 * View binding for the scanner layout. bind looks up the toolbar and content children of a
 * LinearLayout root, then binds content through RapidScannerContentBinding. inflate builds the
 * layout detached from any parent and binds it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import settings.R;

/**
 * Binds the document scanner screen: its toolbar and its content.
 */
public final class RapidScannerBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final RapidScannerContentBinding content;

    private RapidScannerBinding(LinearLayout rootView, Toolbar toolbar, RapidScannerContentBinding content) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.content = content;
    }

    /**
     * Checks the toolbar and then the content. id still holds the last id looked for, so the
     * thrown message names the first missing view. A root that is not a LinearLayout fails the
     * cast.
     */
    public static RapidScannerBinding bind(View view) {
        int id = R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(view, id);
        if (toolbar != null) {
            id = R.id.content;
            View content = ViewBindings.findChildViewById(view, id);
            if (content != null) {
                return new RapidScannerBinding((LinearLayout) view, toolbar, RapidScannerContentBinding.bind(content));
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    public static RapidScannerBinding inflate(LayoutInflater layoutInflater) {
        // Inflated with no parent, so the caller must add getRoot() to a hierarchy.
        return bind(layoutInflater.inflate(R.layout.rapid_scanner, null, false));
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
