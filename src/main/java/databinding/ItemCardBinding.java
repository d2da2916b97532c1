/*
 * Binds a card layout rooted in a ConstraintLayout: title, subtitle and footer texts, two icons,
 * an inner ConstraintLayout and an action button. inflate creates the view tree, and bind resolves
 * the seven children by id in the order of the fields. bind returns a binding only if every child
 * is present and throws otherwise.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public final class ItemCardBinding {
    /**
     * Exposed through getRoot; it is the very view passed to bind, cast to ConstraintLayout.
     */
    private final ConstraintLayout rootView;
    public final TextView titleText;
    public final ImageView leftIcon;
    public final ImageView rightIcon;
    public final TextView subtitleText;
    public final ConstraintLayout contentLayout;
    public final TextView footerText;
    public final Button actionButton;

    private ItemCardBinding(ConstraintLayout rootView, TextView titleText, ImageView leftIcon, ImageView rightIcon,
            TextView subtitleText, ConstraintLayout contentLayout, TextView footerText, Button actionButton) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.subtitleText = subtitleText;
        this.contentLayout = contentLayout;
        this.footerText = footerText;
        this.actionButton = actionButton;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Lookups run one after another and stop at the first null. So for a view missing both icons,
     * only card_left_icon is reported; the right icon is never searched.
     */
    public static ItemCardBinding bind(View view) {
        int id = ViewIds.card_title_text;
        TextView titleText = (TextView) ViewBindings.findChildViewById(view, id);
        if (titleText != null) {
            id = ViewIds.card_left_icon;
            ImageView leftIcon = (ImageView) ViewBindings.findChildViewById(view, id);
            if (leftIcon != null) {
                id = ViewIds.card_right_icon;
                ImageView rightIcon = (ImageView) ViewBindings.findChildViewById(view, id);
                if (rightIcon != null) {
                    id = ViewIds.card_subtitle_text;
                    TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, id);
                    if (subtitleText != null) {
                        id = ViewIds.card_content_layout;
                        ConstraintLayout contentLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, id);
                        if (contentLayout != null) {
                            id = ViewIds.card_footer_text;
                            TextView footerText = (TextView) ViewBindings.findChildViewById(view, id);
                            if (footerText != null) {
                                id = ViewIds.card_action_button;
                                Button actionButton = (Button) ViewBindings.findChildViewById(view, id);
                                if (actionButton != null) {
                                    // The outer cast assumes the root is a ConstraintLayout. A
                                    // different root class throws ClassCastException here even
                                    // though every child was found.
                                    return new ItemCardBinding((ConstraintLayout) view,
                                            titleText,
                                            leftIcon,
                                            rightIcon,
                                            subtitleText,
                                            contentLayout,
                                            footerText,
                                            actionButton);
                                }
                            }
                        }
                    }
                }
            }
        }
        // id holds the last id tried, which is the missing one, so getResourceName turns it into a
        // readable name for the message.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    /**
     * Inflates against viewGroup for layout params but attaches only when attach is true, which
     * then requires a non-null viewGroup. The result always passes through bind.
     */
    public static ItemCardBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.item_card, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        return bind(root);
    }
}
