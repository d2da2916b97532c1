/*
 * Gives typed access to a settings form whose root is a RelativeLayout. The form holds four radio
 * buttons, a radio group, an edit text, a checkbox, a scroll view, a linear layout, an image,
 * three text views and a submit button. bind resolves all fourteen children by id in a fixed order
 * and builds the binding only when each is found. The two-argument inflate creates the layout and
 * passes the root to bind, and the one-argument form delegates to it. Callers then read the public
 * final fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

public final class SettingsFormBinding {
    /**
     * Kept private and exposed through getRoot so callers cannot swap the root after binding.
     */
    private final RelativeLayout rootView;
    /**
     * The four radio buttons are separate fields, looked up independently of radioGroup. bind does
     * not check that they sit inside it.
     */
    public final AppCompatRadioButton radioFirst;
    public final ImageView imageView;
    public final AppCompatRadioButton radioSecond;
    public final EditText editText;
    /**
     * Typed as the Material checkbox, so the view under form_check_box must be that class or a
     * subclass, or the cast in bind throws.
     */
    public final MaterialCheckBox checkBox;
    public final AppCompatRadioButton radioThird;
    public final AppCompatRadioButton radioFourth;
    public final TextView titleText;
    public final RadioGroup radioGroup;
    /**
     * A child found by id, not the root; the root is the RelativeLayout.
     */
    public final ScrollView scrollView;
    public final Button submitButton;
    public final TextView labelText;
    public final TextView valueText;
    public final LinearLayout contentLayout;

    private SettingsFormBinding(RelativeLayout rootView, AppCompatRadioButton radioFirst, ImageView imageView,
            AppCompatRadioButton radioSecond, EditText editText, MaterialCheckBox checkBox,
            AppCompatRadioButton radioThird, AppCompatRadioButton radioFourth, TextView titleText,
            RadioGroup radioGroup, ScrollView scrollView, Button submitButton, TextView labelText,
            TextView valueText, LinearLayout contentLayout) {
        this.rootView = rootView;
        this.radioFirst = radioFirst;
        this.imageView = imageView;
        this.radioSecond = radioSecond;
        this.editText = editText;
        this.checkBox = checkBox;
        this.radioThird = radioThird;
        this.radioFourth = radioFourth;
        this.titleText = titleText;
        this.radioGroup = radioGroup;
        this.scrollView = scrollView;
        this.submitButton = submitButton;
        this.labelText = labelText;
        this.valueText = valueText;
        this.contentLayout = contentLayout;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Fourteen nested checks, one per field. Every lookup searches beneath view and returns null
     * when the id is absent, which ends the chain at that point.
     */
    public static SettingsFormBinding bind(View view) {
        // Reassigning id before every lookup keeps it equal to the view being searched. That way
        // the message at the end always names the first missing one.
        int id = ViewIds.form_radio_first;
        // If the id resolves to a view of another class, this cast throws ClassCastException
        // rather than the missing-view NullPointerException.
        AppCompatRadioButton radioFirst = (AppCompatRadioButton) ViewBindings.findChildViewById(view, id);
        if (radioFirst != null) {
            id = ViewIds.form_image_view;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView != null) {
                id = ViewIds.form_radio_second;
                AppCompatRadioButton radioSecond = (AppCompatRadioButton) ViewBindings.findChildViewById(view, id);
                if (radioSecond != null) {
                    id = ViewIds.form_edit_text;
                    EditText editText = (EditText) ViewBindings.findChildViewById(view, id);
                    if (editText != null) {
                        id = ViewIds.form_check_box;
                        MaterialCheckBox checkBox = (MaterialCheckBox) ViewBindings.findChildViewById(view, id);
                        if (checkBox != null) {
                            id = ViewIds.form_radio_third;
                            AppCompatRadioButton radioThird = (AppCompatRadioButton) ViewBindings.findChildViewById(view, id);
                            if (radioThird != null) {
                                id = ViewIds.form_radio_fourth;
                                AppCompatRadioButton radioFourth = (AppCompatRadioButton) ViewBindings.findChildViewById(view, id);
                                if (radioFourth != null) {
                                    id = ViewIds.form_title_text;
                                    TextView titleText = (TextView) ViewBindings.findChildViewById(view, id);
                                    if (titleText != null) {
                                        id = ViewIds.form_radio_group;
                                        // radioGroup is resolved after all four radio buttons, so
                                        // a missing group is reported only when every button
                                        // exists.
                                        RadioGroup radioGroup = (RadioGroup) ViewBindings.findChildViewById(view, id);
                                        if (radioGroup != null) {
                                            id = ViewIds.form_scroll_view;
                                            ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, id);
                                            if (scrollView != null) {
                                                id = ViewIds.form_submit_button;
                                                Button submitButton = (Button) ViewBindings.findChildViewById(view, id);
                                                if (submitButton != null) {
                                                    id = ViewIds.form_label_text;
                                                    TextView labelText = (TextView) ViewBindings.findChildViewById(view, id);
                                                    if (labelText != null) {
                                                        id = ViewIds.form_value_text;
                                                        TextView valueText = (TextView) ViewBindings.findChildViewById(view, id);
                                                        if (valueText != null) {
                                                            id = ViewIds.form_content_layout;
                                                            LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                            if (contentLayout != null) {
                                                                // Only this line builds a binding. The cast requires
                                                                // the root to be a RelativeLayout even though no
                                                                // lookup checked it.
                                                                return new SettingsFormBinding((RelativeLayout) view,
                                                                        radioFirst,
                                                                        imageView,
                                                                        radioSecond,
                                                                        editText,
                                                                        checkBox,
                                                                        radioThird,
                                                                        radioFourth,
                                                                        titleText,
                                                                        radioGroup,
                                                                        scrollView,
                                                                        submitButton,
                                                                        labelText,
                                                                        valueText,
                                                                        contentLayout);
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
                }
            }
        }
        // Example: radioFirst, imageView and radioSecond are present but form_edit_text is absent.
        // id equals form_edit_text when the chain falls through, so that resource name appears in
        // the message. The checkbox and later views are never searched.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    /**
     * Convenience form that inflates with no parent and no attach. With a null parent the inflater
     * builds no layout params for the root, so the caller must supply them when adding it.
     */
    public static SettingsFormBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The parent is given with attachToRoot false so the inflater can create matching layout
     * params and still return the new root. addView then attaches only when attach is true, and
     * attach true with a null viewGroup throws.
     */
    public static SettingsFormBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attach) {
        View root = layoutInflater.inflate(LayoutIds.settings_form, viewGroup, false);
        if (attach) {
            viewGroup.addView(root);
        }
        // Binding always goes through bind, so an inflated layout missing any required id throws
        // here rather than yielding a partial binding.
        return bind(root);
    }
}
