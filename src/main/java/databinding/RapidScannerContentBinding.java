/*
 * View binding for the scanner content layout. bind finds the page list, the empty-state text and
 * the button under a FrameLayout root and keeps them in public fields. It has no inflate of its
 * own, so it binds a view that is already inflated, as RapidScannerBinding does.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import settings.R;

/**
 * Binds the document scanner's content: the grid of scanned pages, the text shown while it is empty and the save button.
 */
public final class RapidScannerContentBinding {
    private final FrameLayout rootView;
    public final RecyclerView brirotiaRecyclerview;
    public final AppCompatTextView brirotiaBitmapemptyTextview;
    public final Button scanButton;

    private RapidScannerContentBinding(FrameLayout rootView, RecyclerView brirotiaRecyclerview,
            AppCompatTextView brirotiaBitmapemptyTextview, Button scanButton) {
        this.rootView = rootView;
        this.brirotiaRecyclerview = brirotiaRecyclerview;
        this.brirotiaBitmapemptyTextview = brirotiaBitmapemptyTextview;
        this.scanButton = scanButton;
    }

    /**
     * Looks the three views up in a fixed order and stops at the first one that is missing. id
     * then still holds that view's id, which the NullPointerException message turns into its
     * resource name. A root that is not a FrameLayout fails the cast with ClassCastException.
     */
    public static RapidScannerContentBinding bind(View view) {
        int id = R.id.brirotia_recyclerview;
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            id = R.id.brirotia_bitmapempty_textview;
            AppCompatTextView emptyView = ViewBindings.findChildViewById(view, id);
            if (emptyView != null) {
                id = R.id.scanButton;
                Button scanButton = ViewBindings.findChildViewById(view, id);
                if (scanButton != null) {
                    return new RapidScannerContentBinding((FrameLayout) view, recyclerView, emptyView, scanButton);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
