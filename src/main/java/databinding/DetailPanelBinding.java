/*
 * Gives typed access to the views of a detail panel: an action button and three rows, each a
 * LinearLayout with a divider and a label or value TextView. inflate creates the tree from the
 * layout resource and passes the root to bind. bind resolves every child by id in a fixed order
 * and builds the binding only when all eleven are found. Otherwise it throws, naming the first id
 * it could not find.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public final class DetailPanelBinding {
    /**
     * getRoot is its only accessor. It is the panel's outer FrameLayout, which bind receives
     * directly rather than looking up.
     */
    private final FrameLayout rootView;
    public final Button actionButton;
    public final LinearLayout firstLayout;
    /**
     * Dividers are typed as plain View, so bind accepts any widget class under those ids without a
     * narrowing cast.
     */
    public final View firstDivider;
    public final TextView firstLabel;
    public final TextView firstValue;
    public final LinearLayout secondLayout;
    public final View secondDivider;
    public final TextView secondLabel;
    public final LinearLayout thirdLayout;
    public final View thirdDivider;
    public final TextView thirdValue;

    private DetailPanelBinding(FrameLayout rootView, Button actionButton, LinearLayout firstLayout,
            View firstDivider, TextView firstLabel, TextView firstValue, LinearLayout secondLayout,
            View secondDivider, TextView secondLabel, LinearLayout thirdLayout, View thirdDivider,
            TextView thirdValue) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.firstLayout = firstLayout;
        this.firstDivider = firstDivider;
        this.firstLabel = firstLabel;
        this.firstValue = firstValue;
        this.secondLayout = secondLayout;
        this.secondDivider = secondDivider;
        this.secondLabel = secondLabel;
        this.thirdLayout = thirdLayout;
        this.thirdDivider = thirdDivider;
        this.thirdValue = thirdValue;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Each lookup searches beneath the given view for the id and yields null when nothing matches.
     * A widget of the wrong class under an id instead fails with ClassCastException at its cast. A
     * root that is not a FrameLayout fails at the final cast.
     */
    public static DetailPanelBinding bind(View view) {
        // id always holds the id of the lookup in progress. When a lookup fails, the nested ifs
        // fall through with id still naming the missing view.
        int id = ViewIds.panel_action_button;
        Button actionButton = (Button) ViewBindings.findChildViewById(view, id);
        if (actionButton != null) {
            id = ViewIds.panel_first_layout;
            LinearLayout firstLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (firstLayout != null) {
                id = ViewIds.panel_first_divider;
                View firstDivider = ViewBindings.findChildViewById(view, id);
                if (firstDivider != null) {
                    id = ViewIds.panel_first_label;
                    TextView firstLabel = (TextView) ViewBindings.findChildViewById(view, id);
                    if (firstLabel != null) {
                        id = ViewIds.panel_first_value;
                        TextView firstValue = (TextView) ViewBindings.findChildViewById(view, id);
                        if (firstValue != null) {
                            id = ViewIds.panel_second_layout;
                            LinearLayout secondLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                            if (secondLayout != null) {
                                id = ViewIds.panel_second_divider;
                                View secondDivider = ViewBindings.findChildViewById(view, id);
                                if (secondDivider != null) {
                                    id = ViewIds.panel_second_label;
                                    TextView secondLabel = (TextView) ViewBindings.findChildViewById(view, id);
                                    if (secondLabel != null) {
                                        id = ViewIds.panel_third_layout;
                                        LinearLayout thirdLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                        if (thirdLayout != null) {
                                            id = ViewIds.panel_third_divider;
                                            View thirdDivider = ViewBindings.findChildViewById(view, id);
                                            if (thirdDivider != null) {
                                                id = ViewIds.panel_third_value;
                                                TextView thirdValue = (TextView) ViewBindings.findChildViewById(view, id);
                                                if (thirdValue != null) {
                                                    // Reached only when all eleven lookups succeeded, so
                                                    // a binding never holds a null field.
                                                    return new DetailPanelBinding((FrameLayout) view,
                                                            actionButton,
                                                            firstLayout,
                                                            firstDivider,
                                                            firstLabel,
                                                            firstValue,
                                                            secondLayout,
                                                            secondDivider,
                                                            secondLabel,
                                                            thirdLayout,
                                                            thirdDivider,
                                                            thirdValue);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: the button and every first-row view are found, but panel_second_layout is
        // absent. id was last set to that value, so the message carries its full resource name in
        // package:type/entry form. The lookups after it never run.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    /**
     * Passing viewGroup with attachToRoot false lets the inflater build layout params suited to
     * that parent without attaching, and it returns the new root rather than the parent. The
     * explicit addView then attaches only when asked, which requires a non-null viewGroup.
     */
    public static DetailPanelBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.detail_panel, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
