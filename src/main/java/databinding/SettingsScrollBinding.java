/*
 * Binds a settings screen whose root is a ScrollView holding three switches, three texts, a
 * spinner, a divider, a linear layout and two constraint guidelines. inflate creates the tree and
 * hands its root to bind. bind resolves the eleven children by id in a fixed order and returns a
 * binding only if all are present. Otherwise it throws, naming the first absent id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public final class SettingsScrollBinding {
    /**
     * The outer ScrollView, reachable only through getRoot; bind casts the passed view to it.
     */
    private final ScrollView rootView;
    public final SwitchCompat firstSwitch;
    public final TextView firstText;
    public final LinearLayout containerLayout;
    public final TextView secondText;
    /**
     * Guidelines are ConstraintLayout helpers, yet bind still requires them, so removing one from
     * the layout makes bind throw.
     */
    public final Guideline startGuideline;
    public final Guideline endGuideline;
    public final SwitchCompat secondSwitch;
    public final SwitchCompat thirdSwitch;
    /**
     * Held as plain View, so any widget class is accepted under scroll_divider.
     */
    public final View divider;
    public final TextView thirdText;
    public final AppCompatSpinner spinner;

    private SettingsScrollBinding(ScrollView rootView, SwitchCompat firstSwitch, TextView firstText,
            LinearLayout containerLayout, TextView secondText, Guideline startGuideline, Guideline endGuideline,
            SwitchCompat secondSwitch, SwitchCompat thirdSwitch, View divider, TextView thirdText,
            AppCompatSpinner spinner) {
        this.rootView = rootView;
        this.firstSwitch = firstSwitch;
        this.firstText = firstText;
        this.containerLayout = containerLayout;
        this.secondText = secondText;
        this.startGuideline = startGuideline;
        this.endGuideline = endGuideline;
        this.secondSwitch = secondSwitch;
        this.thirdSwitch = thirdSwitch;
        this.divider = divider;
        this.thirdText = thirdText;
        this.spinner = spinner;
    }

    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Lookups are ordered and short-circuit. A null result skips every later lookup, and id stays
     * set to the id that produced it.
     */
    public static SettingsScrollBinding bind(View view) {
        int id = ViewIds.scroll_first_switch;
        // A view of the wrong class under this id throws ClassCastException here instead of
        // reaching the missing-view message.
        SwitchCompat firstSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, id);
        if (firstSwitch != null) {
            id = ViewIds.scroll_first_text;
            TextView firstText = (TextView) ViewBindings.findChildViewById(view, id);
            if (firstText != null) {
                id = ViewIds.scroll_container_layout;
                LinearLayout containerLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                if (containerLayout != null) {
                    id = ViewIds.scroll_second_text;
                    TextView secondText = (TextView) ViewBindings.findChildViewById(view, id);
                    if (secondText != null) {
                        id = ViewIds.scroll_start_guideline;
                        // The guideline casts need the actual Guideline class; a plain View placed
                        // under these ids would fail at the cast.
                        Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(view, id);
                        if (startGuideline != null) {
                            id = ViewIds.scroll_end_guideline;
                            Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(view, id);
                            if (endGuideline != null) {
                                id = ViewIds.scroll_second_switch;
                                SwitchCompat secondSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, id);
                                if (secondSwitch != null) {
                                    id = ViewIds.scroll_third_switch;
                                    SwitchCompat thirdSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, id);
                                    if (thirdSwitch != null) {
                                        id = ViewIds.scroll_divider;
                                        View divider = ViewBindings.findChildViewById(view, id);
                                        if (divider != null) {
                                            id = ViewIds.scroll_third_text;
                                            TextView thirdText = (TextView) ViewBindings.findChildViewById(view, id);
                                            if (thirdText != null) {
                                                id = ViewIds.scroll_spinner;
                                                AppCompatSpinner spinner = (AppCompatSpinner) ViewBindings.findChildViewById(view, id);
                                                if (spinner != null) {
                                                    // Reached only after all eleven checks pass. A root
                                                    // that is not a ScrollView throws ClassCastException
                                                    // here.
                                                    return new SettingsScrollBinding((ScrollView) view,
                                                            firstSwitch,
                                                            firstText,
                                                            containerLayout,
                                                            secondText,
                                                            startGuideline,
                                                            endGuideline,
                                                            secondSwitch,
                                                            thirdSwitch,
                                                            divider,
                                                            thirdText,
                                                            spinner);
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
        // Example: if only scroll_spinner is missing, ten lookups succeed and id ends as
        // scroll_spinner. getResourceName then renders it as a package:type/entry string for the
        // message.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    /**
     * attachToRoot is always false in the inflater call so that it returns the inflated root
     * rather than viewGroup. That way bind runs on the same root either way. attach true needs a
     * non-null viewGroup.
     */
    public static SettingsScrollBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.settings_scroll, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        // bind runs after addView, so a failed lookup throws with the view already attached to
        // viewGroup.
        return bind(root);
    }
}
