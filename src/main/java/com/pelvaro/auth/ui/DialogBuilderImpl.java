/*
 * Builds an Android AlertDialog from an array of generic form requirements and reports the user's
 * answers back through a DialogCallback. createDialog resets the builder's state, validates and
 * orders the requirements, and turns each one into a button, label or input row inside a
 * scrollable root layout. Each input registers a getter under its credential id. When a button,
 * link or editor action fires, handleAction disables the inputs and sends either a cancel or a
 * CredentialMap filled from those getters. The builder keeps the state of one dialog at a time, so
 * each createDialog call replaces the previous one. Below API 20, legacyLayout switches to native
 * dialog buttons, with no toolbar card wrapper and no window styling.
 */
package com.pelvaro.auth.ui;

import citrix.auth.api.CredentialMap;
import citrix.auth.api.ColorIds;
import citrix.auth.api.DimenIds;
import citrix.auth.api.DrawableIds;
import citrix.auth.api.StringIds;
import citrix.auth.api.StyleIds;
import citrix.auth.api.TextIds;
import citrix.auth.api.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.ui.AutomationTag;
import app.ui.LinkClickMovementMethod;

import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCheckBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsDisplayValue;
import com.pelvaro.auth.genericforms.GenericFormsDisplayValueSelect;
import com.pelvaro.auth.genericforms.GenericFormsInput;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsMultiComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsRadioButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.impl.AuthUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Dynamically creates a credential dialog based upon the requirements collection specified as an argument of {@link DialogBuilderImpl#createDialog(Activity, GenericFormsRequirement[], String, DialogCallback)}.<br>
 * The requirements are converted to a dialog which is then returned.<br>
 * If the Android API level is <= 19 the legacyLayout property is set to true.
 */
public class DialogBuilderImpl implements DialogBuilder {

    /**
     * Keys of the templateIds map that inflateTemplate and the other inflation helpers use to look
     * up layout resources. Both constructors refuse a map that lacks any of these values, so
     * adding a value here also means adding it to defaultTemplateMap.
     */
    public enum TemplateResourceID {
        RootLayout,
        /**
         * Inflated by addToContainer after a row that asks for a divider, except after the last
         * requirement.
         */
        RootLayoutDivider,
        /**
         * Added at the top of the container only when the first ordered requirement is not a
         * title, so untitled dialogs still get top spacing.
         */
        NoDialogTitlePadding,
        Button,
        LinkButton,
        TextCredential,
        ComboBox,
        /**
         * Not inflated through inflateTemplate; it is handed to ArrayAdapter as the item layout
         * for combo box spinners.
         */
        ComboBoxDropDown,
        MultiComboBox,
        RadioButton,
        CheckBox,
        /**
         * Chosen by createCheckBox instead of CheckBox when the requirement's own label or its
         * credential's mapped label is an error.
         */
        CheckBoxError,
        PlainInputLabel,
        ErrorInputLabel,
        ImageLabel,
        /**
         * Used only for the title row, which createDialog sets as the dialog's custom title
         * instead of adding it to the container.
         */
        TitleHeadingLabel,
        HeadingLabel,
        Heading2Label,
        ConfirmationLabel,
        InformationLabel,
        WarningLabel,
        ErrorLabel
    }

    /**
     * Supplies the current value of a single input control.
     */
    protected interface ValueGetter {
        /**
         * Called by {@link DialogBuilderImpl#collectValues()} to fill the {@link CredentialMap} handed to the dialog callback.
         *
         * @return String The value of the item.
         */
        String getValue();
    }

    /**
     * Supplies multiple values for a single item in {@link CredentialMap}.<br>
     * Implementations clear and re-populate their private set of values each time the value is requested.
     */
    protected interface MultiValueGetter {
        /**
         * Called by {@link DialogBuilderImpl#collectValues()} to fill the {@link CredentialMap} handed to the dialog callback.
         *
         * @return Set<String> The values of the item as a {@link java.util.HashSet}{@literal <}{@link String}{@literal >}.
         */
        Set getValue();
    }

    /** The requirements to offer the user. */
    protected GenericFormsRequirement[] requirements;

    /**
     * The activity of the dialog currently being built; createDialog assigns it. Until then it is
     * null, so the keyboard, link and inflation helpers that use it need createDialog to have run.
     */
    protected Activity activity;

    /** A mapping of credential ids to value getters for each input. */
    protected Map valueGetters;

    /** A mapping of credential ids to multi-value getters. */
    protected Map multiValueGetters;

    /** A mapping of credential ids to their labels. */
    protected Map labelViews;

    /**
     * Every control that disableInputs turns off once an action is handled. The add and create
     * helpers append to it, and reset empties it.
     */
    protected ArrayList inputViews;

    /** The UI context. */
    protected final Context context;

    /** The map of <TemplateResourceID, integer resource ids> to use to instantiate views. */
    protected final Map templateIds;

    /**
     * Receives onCancel or onSuccess from handleAction and onError from createDialog. createDialog
     * replaces it on every call.
     */
    protected DialogCallback callback;

    /**
     * A new builder is made per createDialog. addButton sets its negative, neutral and positive
     * buttons, so all requirements must be added before create() is called on it.
     */
    protected AlertDialog.Builder dialogBuilder;

    /**
     * Created by createScrollView and given FrameLayout parameters, which wrapInScrollView later
     * depends on.
     */
    protected ScrollView scrollView;

    /**
     * The inflated root layout that holds all rows. inflateTemplate uses it as the parent for
     * layout parameters, and hideSoftKeyboard uses its window token, so it must exist before
     * either runs.
     */
    protected ViewGroup container;

    /**
     * True on API level 19 or lower. It selects the unthemed builder, the native cancel and
     * positive buttons, and skips the toolbar wrapper and configureWindow.
     */
    boolean legacyLayout = false;

    /** Creates a dialog builder that uses the default layout templates.
     *
     * @param context The application UI context.
     *
     * @throws IllegalArgumentException If the default template ids have been changed to something unusable by this class!
     */
    public DialogBuilderImpl(Context context) throws IllegalArgumentException {
        // defaultTemplateMap puts an entry for each of the enum's values, so this delegation
        // passes the completeness check in the designated constructor.
        this(context, defaultTemplateMap());
    }

    /**
     * The designated constructor. Creates a dialog builder that uses custom layout templates.<br>
     * The caller is to specify TemplateResourceID enumeration values mapped to integer resource-ids for each element of the TemplateResourceID enum values.
     *
     * @param context The application UI context.
     * @param templateIdMap The mapping of template ids to their layout resources.
     *
     * @throws IllegalArgumentException If the argument does not have a resource-id for one of the defined types in the {@link DialogBuilderImpl} class.
     */
    public DialogBuilderImpl(Context context, Map<TemplateResourceID, Integer> templateIdMap) throws IllegalArgumentException {
        // For example, SDK_INT 19 gives legacyLayout true and 21 gives false.
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        this.legacyLayout = apiLevel <= 19;
        this.context = context;
        // Case-insensitive keys mean that ids "User" and "user" share one entry, and the later put
        // replaces the earlier getter. collectValues also visits the entries in this
        // case-insensitive sorted order.
        valueGetters = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        multiValueGetters = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        inputViews = new ArrayList();
        // Only the keys are checked. Extra keys are ignored, and a key mapped to null passes here
        // but fails when inflateTemplate unboxes it. The map is kept by reference, not copied, so
        // later changes by the caller are seen.
        for (TemplateResourceID templateId : TemplateResourceID.values()) {
            if (!templateIdMap.containsKey(templateId)) {
                throw new IllegalArgumentException("DialogBuilderImpl could not find integer resource id for TemplateResourceID " + templateId.name());
            }
        }
        templateIds = templateIdMap;
    }

    /**
     * Called only in the non-legacy layout, after create(). Adjust-resize makes the window shrink
     * when the soft keyboard opens instead of covering the lower inputs.
     */
    private void configureWindow(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawableResource(ColorIds.colorId03);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Takes the toolbar's first child at this point as the cancel control. Its click sends the
     * cancel sentinel to handleAction, which ends in callback.onCancel. The cancel button added by
     * addCancelButton does the same in the legacy layout.
     */
    private void setupToolbar(View toolbar_container) {
        Toolbar toolbar = toolbar_container.findViewById(ViewIds.viewId18);
        toolbar.setLogo(DrawableIds.drawableId01);

        View cancel = toolbar.getChildAt(0);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction("Unique_Cancel_Button_2945629057");
            }
        });
        cancel.setId(ViewIds.viewId15);

        toolbar.setTitle(TextIds.textId03);
    }

    /**
     * Converts an HTML string with Html.fromHtml.
     *
     * @param string The string containing HTML.
     * @return Spanned The string as a Spanned instance.
     */
    protected static Spanned toSpanned(String string) {
        // Label text goes through here so that HTML markup such as anchors becomes spans, which
        // the movement method set in createLabelView turns into clickable links.
        return Html.fromHtml(string);
    }

    /**
     * Wraps a single getter result in a one-element HashSet so that CredentialMap.setValues can
     * take it. A null item gives a set holding null, which happens when a combo box has no
     * selection.
     */
    protected static Set toSet(String item) {
        Set result = new HashSet();
        result.add(item);
        return result;
    }

    /**
     * Inflates the layout for the scrolling container for the view hosting the controls.
     *
     * @param view The view to embed in the scroll view.
     * @return View The View hosting the item passed in.
     */
    private View wrapInScrollView(ScrollView view) {
        // Inflated without a parent. The scroll view is inserted at index 2 of the card's inner
        // LinearLayout, so that layout must already have at least two children or addView throws
        // IndexOutOfBoundsException.
        ScrollView toolbar_container = (ScrollView) LayoutInflater.from(activity).inflate(StringIds.stringId01, null);
        CardView card_view = toolbar_container.findViewById(ViewIds.viewId16);
        LinearLayout linear_layout = card_view.findViewById(ViewIds.viewId17);

        // The cast holds because createScrollView gave the scroll view FrameLayout.LayoutParams.
        // Any other parameter type set on it would make this line throw ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        view.setLayoutParams(lp);
        linear_layout.addView(view, 2);

        toolbar_container.requestLayout();
        setupToolbar(toolbar_container);
        return toolbar_container;
    }

    /**
     * The default layout templates.
     *
     * @return Map The map of every TemplateResourceID enumeration value to its default layout resource.
     */
    public static Map defaultTemplateMap() {
        // A TreeMap over enum keys orders its entries by declaration order of the enum, not by
        // insertion order.
        Map<TemplateResourceID, Integer> defaultMap = new TreeMap();
        defaultMap.put(TemplateResourceID.RootLayout, StringIds.stringId21);
        defaultMap.put(TemplateResourceID.Button, StringIds.stringId02);
        defaultMap.put(TemplateResourceID.LinkButton, StringIds.stringId16);
        defaultMap.put(TemplateResourceID.TextCredential, StringIds.stringId22);
        defaultMap.put(TemplateResourceID.ComboBox, StringIds.stringId05);
        defaultMap.put(TemplateResourceID.MultiComboBox, StringIds.stringId17);
        defaultMap.put(TemplateResourceID.RadioButton, StringIds.stringId20);
        defaultMap.put(TemplateResourceID.CheckBox, StringIds.stringId03);
        defaultMap.put(TemplateResourceID.CheckBoxError, StringIds.stringId04);
        defaultMap.put(TemplateResourceID.PlainInputLabel, StringIds.stringId19);
        defaultMap.put(TemplateResourceID.HeadingLabel, StringIds.stringId11);
        defaultMap.put(TemplateResourceID.TitleHeadingLabel, StringIds.stringId10);
        defaultMap.put(TemplateResourceID.NoDialogTitlePadding, StringIds.stringId18);
        defaultMap.put(TemplateResourceID.Heading2Label, StringIds.stringId09);
        defaultMap.put(TemplateResourceID.ConfirmationLabel, StringIds.stringId07);
        defaultMap.put(TemplateResourceID.InformationLabel, StringIds.stringId13);
        defaultMap.put(TemplateResourceID.WarningLabel, StringIds.stringId23);
        defaultMap.put(TemplateResourceID.ErrorLabel, StringIds.stringId08);
        defaultMap.put(TemplateResourceID.ImageLabel, StringIds.stringId12);
        defaultMap.put(TemplateResourceID.ComboBoxDropDown, StringIds.stringId06);
        defaultMap.put(TemplateResourceID.RootLayoutDivider, StringIds.stringId15);
        defaultMap.put(TemplateResourceID.ErrorInputLabel, StringIds.stringId14);
        return defaultMap;
    }

    /**
     * Returns the values collected by the controls defined by the requirements, as found in the {@code valueGetters} and {@code multiValueGetters} maps.
     *
     * @return The values collected by the requirements' controls.
     */
    protected CredentialMap collectValues() {
        // Single-value getters are read first, then multi-value getters. Each getter reads its
        // control's state now, so the result reflects what the user sees at the moment of the
        // action.
        CredentialMap map = new CredentialMap();
        Set entrySet = valueGetters.entrySet();
        for (Object obj : entrySet) {
            Map.Entry me = (Map.Entry) obj;
            ValueGetter vg = (ValueGetter) me.getValue();
            map.setValues((String) me.getKey(), toSet(vg.getValue()));
        }
        entrySet = multiValueGetters.entrySet();
        for (Object obj : entrySet) {
            Map.Entry meMulti = (Map.Entry) obj;
            MultiValueGetter vgm = (MultiValueGetter) meMulti.getValue();
            // Each multi-combo getter clears and refills one reused HashSet on every call rather
            // than making a new set.
            Set values = vgm.getValue();
            map.setValues((String) meMulti.getKey(), values);
        }
        return map;
    }

    /**
     * Looks up the label that DialogBuilderUtils.labelsByCredential registered for this
     * requirement's credential id. labelViews is assigned only in createDialog. The result is null
     * when the requirement has no credential or no label is mapped to it.
     */
    protected GenericFormsLabel findLabel(GenericFormsRequirement requirement) {
        GenericFormsLabel label = null;
        if (DialogBuilderUtils.hasCredential(requirement)) {
            label = (GenericFormsLabel) labelViews.get(requirement.credential.id);
        }
        return label;
    }

    /**
     * False when no label is mapped; otherwise it reports whether the mapped label is an error.
     */
    protected boolean hasLabelError(GenericFormsRequirement requirement) {
        boolean hasError = false;
        GenericFormsLabel labelFound = findLabel(requirement);
        if (labelFound != null) {
            hasError = DialogBuilderUtils.isError(labelFound);
        }
        return hasError;
    }

    /**
     * Called from spinner, radio button and checkbox clicks and from editor actions, so the
     * keyboard closes when the user moves to a non-text control. It needs both activity and
     * container to be set.
     */
    protected void hideSoftKeyboard() {
        Log.d("AuthMan", "Hiding soft keyboard");
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(container.getWindowToken(), 0);
    }

    /**
     * True when either the requirement's own label or the label mapped to its credential is an
     * error. This decides the error templates for checkboxes and input labels.
     */
    protected boolean hasError(GenericFormsRequirement requirement) {
        return DialogBuilderUtils.isError(requirement.label) || hasCredentialError(requirement);
    }

    /**
     * Returns false early both when there is no credential and when no label is mapped to it, so
     * only a mapped error label yields true.
     */
    protected boolean hasCredentialError(GenericFormsRequirement requirement) {
        if (!DialogBuilderUtils.hasCredential(requirement)) {
            return false;
        }

        boolean isError = false;
        GenericFormsLabel labelForError = findLabel(requirement);
        if (labelForError == null) {
            return false;
        }
        else {
            isError = DialogBuilderUtils.isError(labelForError);
        }

        return isError;
    }

    /**
     * Launches the URL in the default browser on the device.
     *
     * @param openURL The URL to be opened.
     */
    protected void launchLink(String openURL) {
        // Opens the link with an ACTION_VIEW intent. Any exception from parsing or starting the
        // activity, such as no app handling the URL, is logged and swallowed so that tapping a bad
        // link does not end the dialog.
        AuthUtils.logDebugFormatted("launchLink called for '%s'", openURL);

        try {
            Intent openInBrowser = new Intent("android.intent.action.VIEW");
            openInBrowser.setData(Uri.parse(openURL));
            activity.startActivity(openInBrowser);
        }
        catch (Exception e) {
            AuthUtils.logDebugFormatted("Failed to start intent for OS URL handler for URL \"%s\". Exception: %s", openURL, e);
        }
    }

    /**
     * Casting the raw map value to int unboxes an Integer, so a null value for this key throws
     * NullPointerException here.
     */
    protected View inflateTemplate(TemplateResourceID id) {
        // Inflate against the container for its layout parameters, without attaching to it.
        LayoutInflater inflater = LayoutInflater.from(context);
        int template_Resource = (int) templateIds.get(id);
        View inflatedResource = inflater.inflate(template_Resource, container, false);
        if (inflatedResource == null) {
            throw new RuntimeException("Could not layout for template " + id.name() + " for resource: " + template_Resource);
        }
        return inflatedResource;

    }

    /**
     * Inflates a radio button template.
     *
     * @param id The template id of the layout for the radio button template.
     * @return RadioButton The control for the radio button.
     */
    protected RadioButton inflateRadioButton(TemplateResourceID id) {

        // The RadioButton template is a layout wrapping the RadioButton; the button is detached from it
        // so that it can be added to another group.
        View view = inflateTemplate(id);
        // The group is looked up inside the inflated template, and then the first radio button is
        // found inside that group.
        ViewGroup group = DialogBuilderUtils.getGroup(view);
        RadioButton radio = DialogBuilderUtils.findRadioButton(group);

        // Without this removal, addView in configureRadioGroup would throw because the button
        // would still have a parent.
        group.removeView(radio);

        return radio;
    }

    /**
     * Inflated with no parent because it is the root of the dialog content. The id assigned below
     * lets addButton find it again through container.findViewById, which matches the view itself.
     */
    protected View inflateRootLayout() {
        LayoutInflater inflater = LayoutInflater.from(context);
        int theId = ((int) templateIds.get(TemplateResourceID.RootLayout));
        View view = inflater.inflate(theId, null);
        if (view == null) {
            throw new RuntimeException("Could not layout for template " + TemplateResourceID.RootLayout.name() + " for resource: " + theId);
        }

        view.setId(ViewIds.viewId11);
        return view;
    }

    /**
     * Called when an action is selected, such as when buttons are clicked.<br>
     * Disables the inputs, then reports a cancel or the collected values with the action to the callback.
     *
     * @param actionId The id of the selected action.
     */
    protected void handleAction(String actionId) {
        // Every action control in this class ends here. Inputs are disabled first and are not
        // re-enabled in this class, so a second dialog needs a new createDialog call.
        disableInputs();
        // The sentinel is matched case-insensitively, so a requirement whose credential id equals
        // it in any casing would be reported as a cancel.
        if ("Unique_Cancel_Button_2945629057".equalsIgnoreCase(actionId)) {
            callback.onCancel();
        }
        else {
            CredentialMap values = collectValues();
            // Adds the action id as both key and value so the callback can tell which button
            // fired; for example, a button with credential id "submit" adds "submit" mapped to
            // "submit" next to the field values.
            values.setValue(actionId, actionId);
            callback.onSuccess(values);
        }
    }

    /**
     * Removes the old container from the old scroll view and forgets all getters and input views.
     * requirements, labelViews and callback are not cleared here; createDialog reassigns them
     * right after.
     */
    protected void reset() {
        if (container != null && scrollView != null) {
            scrollView.removeView(container);
        }
        valueGetters.clear();
        multiValueGetters.clear();
        inputViews.clear();
        container = null;
        scrollView = null;
    }

    /**
     * The adapter shows the display strings, while initialSelection and the getter work on the
     * matching value strings.
     */
    protected void addComboBoxValues(final String credentialId, final GenericFormsDisplayValue[] values, String initialSelection, final Spinner spinner) {
        inputViews.add(spinner);

        int initialIndex = -1;
        List theList = new ArrayList();
        int i = 0;
        for (GenericFormsDisplayValue value : values) {
            theList.add(value.display);
            // The match is against value, not display, and a later duplicate wins. For example,
            // values (A,"a") and (B,"b") with initial "b" give initialIndex 1. With no match the
            // spinner keeps its default position.
            if (initialSelection != null && initialSelection.equals(value.value)) {
                initialIndex = i;
            }
            i++;
        }
        ArrayAdapter adapter = new ArrayAdapter(context, (int) templateIds.get(TemplateResourceID.ComboBoxDropDown), theList);
        spinner.setAdapter(adapter);
        if (initialIndex >= 0) {
            spinner.setSelection(initialIndex);
        }
        ValueGetter getter = new ValueGetter() {
            @Override
            public String getValue() {
                int selectedIndex = spinner.getSelectedItemPosition();
                // -1 is the spinner's invalid position, for example when the value list is empty;
                // the getter then yields null, which toSet turns into a set holding null.
                if (-1 == selectedIndex) {
                    return null;
                }
                else {
                    return values[selectedIndex].value;
                }
            }
        };
        valueGetters.put(credentialId, getter);

        // Only a ClickNotifyingSpinner reports taps, so a plain Spinner from a custom template
        // does not close the keyboard.
        if (spinner instanceof ClickNotifyingSpinner) {
            ClickNotifyingSpinner.SpinnerClickListener spinnerListener = new ClickNotifyingSpinner.SpinnerClickListener() {
                @Override
                public void onSpinnerClick() {
                    hideSoftKeyboard();
                }
            };
            ((ClickNotifyingSpinner) spinner).setSpinnerClickListener(spinnerListener);
        }
    }

    /**
     * Sets up one text field and registers its getter under the requirement's credential id. The
     * hint, password handling and editor actions depend on the requirement's position among
     * this.requirements, which createDialog has ordered and stripped of any title before rows are
     * added.
     */
    protected void configureTextInput(final GenericFormsRequirement requirement, final EditText editText, String initialValue, String assitiveText, boolean readOnly, Boolean isPasswrod,
            String constraint) {
        editText.setText(initialValue);
        editText.setTag(AutomationTag.create(requirement));
        AutomationCredentialTypeId theCredentialTypeId = AutomationCredentialTypeId.fromRequirement(requirement);
        editText.setId(theCredentialTypeId.Id);
        // The input type is replaced here, and the password branch below ORs further flags onto
        // it.
        int type = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        editText.setInputType(type);
        editText.setImeOptions(268435456);
        // For a TextInputEditText with an error label, the assistive text stays as a fixed hint.
        // Otherwise FocusHintListener shows it only while the field is focused, so it does not
        // clash with the floating label.
        if (editText instanceof TextInputEditText) {
            final TextInputEditText tiet = (TextInputEditText) editText;
            if (hasLabelError(requirement)) {
                editText.setHint(assitiveText);
            }
            else {
                tiet.setOnFocusChangeListener(new FocusHintListener(this, editText, assitiveText));
            }
        }
        else {
            editText.setHint(assitiveText);
        }
        editText.setEnabled(!readOnly);
        // A null Boolean counts as not secret.
        if (isPasswrod != null && isPasswrod) {
            editText.setInputType(editText.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTypeface(Typeface.DEFAULT);
            editText.setTransformationMethod(new PasswordTransformationMethod());
            // This assumes the EditText sits two levels below a TextInputLayout in the
            // TextCredential template; any other nesting throws ClassCastException for secret
            // fields.
            TextInputLayout til = (TextInputLayout) editText.getParent().getParent();
            til.setPasswordVisibilityToggleEnabled(true);
        }
        // Computed once at setup. Submit-on-done applies only when exactly one input in the
        // requirements counts as a submit field.
        final boolean isSubmit = DialogBuilderUtils.isSubmitField(requirements, requirement);
        final boolean submitsOnDone = DialogBuilderUtils.countSubmitInputs(requirements) == 1;
        final boolean hasNext = DialogBuilderUtils.hasNextField(requirements, requirement);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL also covers the Enter key of a hardware keyboard. Done on the single
                // submit field triggers the same handleAction path as pressing the submit button,
                // with the submit credential id as the action.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    if (isSubmit && submitsOnDone) {
                        String credentialId = DialogBuilderUtils.getSubmitCredentialId(requirements);
                        handleAction(credentialId);
                    }
                    return true;
                }
                else if (!hasNext && actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
        // The text is read when values are collected, not when the field is configured.
        ValueGetter getter = new ValueGetter() {
            @Override
            public String getValue() {
                return editText.getText().toString();
            }
        };
        valueGetters.put(requirement.credential.id, getter);
        inputViews.add(editText);
    }

    /**
     * Selected positions live in selectedPositions, which changes only when the user confirms the
     * multi-select dialog; cancelling keeps the previous selection. The getter maps those
     * positions back to the value strings.
     */
    protected void configureMultiComboBox(final MultiSelectSpinner spinner, final String credentialId, String dialogTitle, final GenericFormsDisplayValueSelect[] values) {
        spinner.setActivity(activity);

        spinner.setDialogTitle(dialogTitle);

        ArrayList<String> itemList = new ArrayList<>();
        int selectionCount = 0;
        for (GenericFormsDisplayValueSelect value : values) {
            itemList.add(value.display);
            if (value.select) {
                selectionCount++;
            }
        }
        final List selectedPositions = new ArrayList();
        // The first pass counted the selected items so that this array has the exact size. For
        // example, select flags true, false, true give selection {0, 2} and selectedPositions [0,
        // 2].
        int[] selection = new int[selectionCount];
        int i = 0;
        int posIndex = 0;
        for (GenericFormsDisplayValueSelect value : values) {
            if (value.select) {
                selection[i++] = posIndex;
                selectedPositions.add(posIndex);
            }
            posIndex++;
        }
        spinner.setItems(itemList);
        spinner.setSelection(selection);
        spinner.setListener(new MultiSelectSpinner.SelectionListener() {
            @Override
            public void onSelectionConfirmed(List selected) {
                selectedPositions.clear();
                selectedPositions.addAll(selected);
            }

            @Override
            public void onSelectionCancelled(List selected) {
                // Nothing to do
            }
        });
        spinner.setSpinnerClickListener(new ClickNotifyingSpinner.SpinnerClickListener() {
            @Override
            public void onSpinnerClick() {
                hideSoftKeyboard();
            }
        });
        MultiValueGetter getter = new MultiValueGetter() {
            // This set is reused and refilled per call. Two positions with the same value string
            // collapse into one entry.
            HashSet selectedValues = new HashSet();

            @Override
            public Set getValue() {
                selectedValues.clear();
                for (Object pos : selectedPositions) {
                    selectedValues.add(values[((Integer) pos).intValue()].value);
                }
                return selectedValues;
            }
        };
        multiValueGetters.put(credentialId, getter);
    }

    /**
     * The template's placeholder radio button is removed, and one button is inflated for each
     * value. Each button's id is its index 0 to n-1, so radioGroup.check(index) selects it, and
     * its tag holds the value string that the getter returns.
     */
    protected void configureRadioGroup(GenericFormsRequirement requirement, TemplateResourceID templateId, GenericFormsDisplayValue[] values, String initialSelection, View layoutParent) {
        RadioGroup radioGroup = DialogBuilderUtils.getGroup(layoutParent);
        radioGroup.setTag(AutomationTag.create(requirement));
        AutomationCredentialTypeId theCredentialTypeId = AutomationCredentialTypeId.fromRequirement(requirement);
        radioGroup.setId(theCredentialTypeId.Id);
        View dummyButton = DialogBuilderUtils.findRadioButton(radioGroup);
        radioGroup.removeView(dummyButton);
        final List buttonList = new ArrayList();
        int initialIndex = -1;
        int index = 0;
        for (GenericFormsDisplayValue value : values) {
            RadioButton button = inflateRadioButton(templateId);
            // Also added to inputViews so that disableInputs locks each radio button, not just the
            // group.
            inputViews.add(button);
            buttonList.add(button);
            button.setText(value.display);
            button.setTag(value.value);
            button.setId(index);
            radioGroup.addView(button);
            // A later duplicate value wins, as in the combo box. With no match nothing is checked.
            if (initialSelection != null && initialSelection.equals(value.value)) {
                initialIndex = index;
            }

            // Register a click listener on the radio button, not the RadioGroup, to hide the soft keyboard.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSoftKeyboard();
                }
            });

            index++;
        }
        if (initialIndex >= 0) {
            radioGroup.check(initialIndex);
        }
        ValueGetter getter = new ValueGetter() {
            @Override
            public String getValue() {
                // With no button checked the getter returns an empty string, whereas the combo box
                // getter returns null.
                String valueString = "";
                for (Object obj : buttonList) {
                    RadioButton button = (RadioButton) obj;
                    if (button.isChecked()) {
                        valueString = (String) button.getTag();
                        break;
                    }
                }
                return valueString;
            }
        };
        valueGetters.put(requirement.credential.id, getter);
    }

    /**
     * Must run before any row is added, because it creates the container that inflateTemplate,
     * addToContainer and hideSoftKeyboard use.
     */
    protected void createScrollView() {
        scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container = (ViewGroup) inflateRootLayout();
        scrollView.addView(container);
    }

    /**
     * Makes the whole label one clickable span whose click sends the given action id to
     * handleAction, just like a button.
     */
    protected void makeLinkText(TextView text, String label, final String action) {
        SpannableString content = new SpannableString(label);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    handleAction(action);
                }
                catch (Exception ex) {
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the theme's link color but drops the underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        content.setSpan(clickableSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(content);
        text.setClickable(true);
        text.setHighlightColor(Color.TRANSPARENT);
        // The movement method is what delivers touches to the ClickableSpan; without it the link
        // text would not respond.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Creates the Android dialog view tree for AlertDialog.Builder which contain instances of the input controls.
     *
     * @param activity The activity to which the dialog is attached.
     * @param requirements The generic forms requirements to present.
     * @param cancelText The text on the `Cancel` button.
     * @param dialogCallback The callback which handles notifications from the dialog to the client that launched it.
     * @return Dialog The created dialog.
     */
    @Override
    public Dialog createDialog(Activity activity, GenericFormsRequirement[] requirements, final String cancelText, final DialogCallback dialogCallback) {
        // The steps run in a fixed order: reset and assign state, make the builder, make the
        // container, validate and map labels, order requirements, then add rows. Dialog buttons
        // must be set on the builder before create(). Any exception is reported to onError and
        // rethrown.
        try {
            // Clear out any existing data.
            reset();
            this.activity = activity;
            callback = dialogCallback;
            if (!legacyLayout) {
                dialogBuilder = new AlertDialog.Builder(this.activity, StyleIds.styleId02);
            }
            else {
                dialogBuilder = new AlertDialog.Builder(this.activity);
            }
            createScrollView();
            DialogBuilderUtils.validate(requirements);
            labelViews = DialogBuilderUtils.labelsByCredential(requirements);
            this.requirements = DialogBuilderUtils.orderRequirements(requirements);
            // Only the first ordered requirement is checked for a title, so an empty requirements
            // array throws here and goes through the catch block.
            if (DialogBuilderUtils.isTitle(this.requirements[0])) {
                GenericFormsRequirement requirementTitle = this.requirements[0];
                // Dropping the title keeps it out of the rows and out of isLastRequirement; for
                // example, four ordered requirements leave three, indices 1 to 3 of the original.
                this.requirements = Arrays.copyOfRange(this.requirements, 1, this.requirements.length);
                View titleView = createLabelView(TemplateResourceID.TitleHeadingLabel, requirementTitle);
                dialogBuilder.setCustomTitle(titleView);
            }
            else {
                // When no title is displayed, add some padding to the top of the content.
                View padding = inflateTemplate(TemplateResourceID.NoDialogTitlePadding);
                container.addView(padding);
            }
            for (GenericFormsRequirement requirement : this.requirements) {
                addRequirement(requirement);
            }
            if (legacyLayout) {
                // In the non-legacy layout, cancel comes from the toolbar set up by
                // wrapInScrollView instead.
                addCancelButton(cancelText);
            }
            container.requestLayout();

            View toChange = scrollView;
            if (!legacyLayout) {
                // Wrap the scrollView in the card layout with the toolbar before adding it to the builder.
                toChange = wrapInScrollView(scrollView);
            }

            dialogBuilder.setView(toChange);
            Dialog dialog = dialogBuilder.create();
            if (!legacyLayout) {
                configureWindow(dialog);
            }

            // Mirror the activity's FLAG_SECURE on the dialog window.
            Window newWindow = dialog.getWindow();
            Window theWindow = activity.getWindow();
            // The dialog has its own window, so the secure flag is copied or cleared to match the
            // host activity's window.
            if (null != newWindow && null != theWindow) {
                WindowManager.LayoutParams windowAttributes = theWindow.getAttributes();

                if ((WindowManager.LayoutParams.FLAG_SECURE & windowAttributes.flags) != 0) {
                    newWindow.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
                else {
                    newWindow.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

            return dialog;
        }
        catch (final Exception ex) {
            dialogCallback.onError(ex);
            // The caller gets both the onError notification and the thrown exception.
            throw ex;
        }
    }

    /**
     * DialogBuilderUtils decides the placement from this button's position among the requirements.
     * Every placement's click ends in handleAction with the button's credential id, which then
     * appears as key and value in the CredentialMap.
     */
    protected void addButton(GenericFormsRequirement requirement) {
        GenericFormsButtonInput inputButton = (GenericFormsButtonInput) requirement.input;
        DialogBuilderUtils.ButtonPlacement buttonPlacement = DialogBuilderUtils.getButtonPlacement(requirements, requirement);
        switch (buttonPlacement) {
        case LinkButton: {
            addLinkButton(requirement);
            break;
        }
        case MidContentButton:
        case EndContentButton: {
            View vButton = inflateTemplate(TemplateResourceID.Button);
            Button button = DialogBuilderUtils.findButton(vButton);
            button.setTag(AutomationTag.create(requirement));
            AutomationCredentialTypeId theCredentialTypeId = AutomationCredentialTypeId.fromRequirement(requirement);
            button.setId(theCredentialTypeId.Id);
            button.setText(inputButton.buton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(requirement.credential.id);
                }
            });
            inputViews.add(button);
            // Mid- and end-content buttons get a divider after them unless they are the last
            // requirement.
            addToContainer(requirement, true, vButton);
            break;
        }
        case DialogNegative: {
            // An AlertDialog.Builder keeps one negative button. In the legacy layout,
            // addCancelButton runs after all requirements, so its cancel button takes this slot.
            dialogBuilder.setNegativeButton(inputButton.buton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleAction(requirement.credential.id);
                }
            });
            break;
        }
        case DialogNeutral: {
            dialogBuilder.setNeutralButton(inputButton.buton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleAction(requirement.credential.id);
                }
            });
            break;
        }
        case DialogPositive: {
            if (legacyLayout) {
                // In the legacy layout the dialog presents the positive button itself.
                dialogBuilder.setPositiveButton(inputButton.buton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(requirement.credential.id);
                    }
                });
            }
            else {
                // Otherwise create a centered button and add it to the root layout manually.
                LinearLayout dialogLinearLayout = container.findViewById(ViewIds.viewId11);
                Button textView = new Button(activity);
                textView.setBackgroundColor(ContextCompat.getColor(activity, ColorIds.colorId01));
                textView.setTextColor(ContextCompat.getColor(activity, ColorIds.colorId03));
                // The width comes from a dimension resource, and the top and bottom margins below
                // use another. This button is not added to inputViews, so disableInputs leaves it
                // enabled.
                LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams((int) activity.getResources().getDimension(DimenIds.dimenId02), ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogBuilderImpl.this.handleAction(requirement.credential.id);
                    }
                });
                linearLayoutLayoutParams.gravity = Gravity.CENTER;
                linearLayoutLayoutParams.setMargins(0, (int) activity.getResources().getDimension(DimenIds.dimenId01), 0, (int) activity.getResources().getDimension(DimenIds.dimenId01));
                textView.setLayoutParams(linearLayoutLayoutParams);
                textView.setText(inputButton.buton);
                dialogLinearLayout.addView(textView);
                dialogLinearLayout.requestLayout();
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Inserts the label and the input control to the container.
     *
     * @param requirement The generic forms requirement to present.
     */
    protected void addInputRow(GenericFormsRequirement requirement) {
        // Both views are created first. Their order in the container is always label then control.
        View labelControt = createInputLabel(requirement);
        View inputControl = createInputControl(requirement);
        // A combo box's label and spinner go into one vertical LinearLayout with no divider, so
        // they stay together. Other types add the label and the control as separate rows, each
        // followed by a divider unless this is the last requirement.
        if (DialogBuilderUtils.getInputType(requirement) == DialogBuilderUtils.InputType.ComboBox) {

            LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(labelControt);
            layout.addView(inputControl);
            addToContainer(requirement, false, layout);
        }
        else {
            addRequirementView(requirement, labelControt);
            addRequirementView(requirement, inputControl);
        }
    }

    /**
     * The link's action id is the credential id, as for other buttons. The template must contain a
     * TextView with viewId01.
     */
    protected void addLinkButton(final GenericFormsRequirement requirement) {
        final String action = requirement.credential.id;
        GenericFormsButtonInput inputButton = (GenericFormsButtonInput) requirement.input;
        String label = inputButton.buton;
        View linkView = inflateTemplate(TemplateResourceID.LinkButton);
        TextView text = (TextView) linkView.findViewById(ViewIds.viewId01);
        text.setTag(AutomationTag.create(requirement));
        AutomationCredentialTypeId theCredentialTypeId = AutomationCredentialTypeId.fromRequirement(requirement);
        text.setId(theCredentialTypeId.Id);
        makeLinkText(text, label, action);
        inputViews.add(text);
        addRequirementView(requirement, linkView);
    }

    /**
     * Adds a label to the container.
     *
     * @param requirement The generic forms requirement to present.
     */
    protected void addLabel(GenericFormsRequirement requirement) {
        // The label type decides the template in createLabelForType.
        addRequirementView(requirement, createLabelForType(requirement));
    }

    /**
     * Buttons are checked first, then inputs, then labels. A requirement that is none of these
     * adds nothing.
     */
    protected void addRequirement(GenericFormsRequirement requirement) {
        if (DialogBuilderUtils.isButton(requirement)) {
            addButton(requirement);
        }
        else if (DialogBuilderUtils.isInput(requirement)) {
            DialogBuilderUtils.InputType type = DialogBuilderUtils.getInputType(requirement);

            // Text inputs without an image or inline label are added without a separate label view.
            if (type == DialogBuilderUtils.InputType.TextInput && !DialogBuilderUtils.isImage(requirement) && !DialogBuilderUtils.isInlineLabel(requirement)) {
                addTextRequirement(requirement);
            }
            else if (type == DialogBuilderUtils.InputType.CheckBox) {
                // The checkbox shows the label text itself, so no separate label is added.
                addRequirementView(requirement, createCheckBox(requirement));
            }
            else {
                addInputRow(requirement);
            }
        }
        else if (DialogBuilderUtils.isLabel(requirement)) {
            addLabel(requirement);
        }
    }

    protected void addTextRequirement(GenericFormsRequirement requirement) {
        addRequirementView(requirement, createTextInput(requirement));
    }

    /**
     * Inserts the view into the container.
     *
     * @param requirement The generic forms requirement to present.
     * @param vw The control to insert to the container.
     */
    protected void addRequirementView(GenericFormsRequirement requirement, View vw) {
        addToContainer(requirement, true, vw);
    }

    /**
     * Adds the view with a separator if required.
     *
     * @param requirement The generic forms requirement to present.
     * @param isDivider The value to indicate whether a divider will be added after the entry.
     * @param vw The control to insert to the container.
     */
    protected void addToContainer(GenericFormsRequirement requirement, boolean isDivider, View vw) {
        // The divider is skipped after the last requirement, so the final row never has a trailing
        // separator.
        container.addView(vw);
        if (isDivider && !DialogBuilderUtils.isLastRequirement(requirements, requirement)) {
            container.addView(inflateTemplate(TemplateResourceID.RootLayoutDivider));
        }
    }

    /**
     * Used only in the legacy layout. It routes the cancel sentinel through handleAction like the
     * toolbar's cancel control.
     */
    protected void addCancelButton(final String cancelText) {
        dialogBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleAction("Unique_Cancel_Button_2945629057");
            }
        });
    }

    /**
     * Creates a checkbox control with its initial checked state.
     *
     * @param requirement the generic forms requirement to present.
     * @return the control.
     */
    protected View createCheckBox(final GenericFormsRequirement requirement) {
        // The value getter below reports the checked state as the strings "true" or "false".
        TemplateResourceID template = hasError(requirement) ? TemplateResourceID.CheckBoxError : TemplateResourceID.CheckBox;
        View view = inflateTemplate(template);
        GenericFormsCheckBoxInput input = (GenericFormsCheckBoxInput) requirement.input;
        final CheckBox checkBox = DialogBuilderUtils.findCheckBox(view);
        checkBox.setTag(AutomationTag.create(requirement));
        AutomationCredentialTypeId theCredentialTypeId = AutomationCredentialTypeId.fromRequirement(requirement);
        checkBox.setId(theCredentialTypeId.Id);
        checkBox.setChecked(input.initialValue);
        checkBox.setText(requirement.label.text);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
            }
        });
        valueGetters.put(requirement.credential.id, new ValueGetter() {
            @Override
            public String getValue() {
                boolean isChecked = checkBox.isChecked();
                String result = isChecked ? "true" : "false";
                return result;
            }
        });
        inputViews.add(checkBox);
        return view;
    }

    protected View createComboBox(GenericFormsRequirement requirement) {
        GenericFormsComboBoxInput input = (GenericFormsComboBoxInput) requirement.input;
        View view = inflateTemplate(TemplateResourceID.ComboBox);
        Spinner spinner = DialogBuilderUtils.findSpinner(view);
        // Registers the getter and adds the spinner to inputViews before the tag and id are set.
        addComboBoxValues(requirement.credential.id, input.displayValues, input.initialSelection, spinner);
        spinner.setTag(AutomationTag.create(requirement));
        AutomationCredentialTypeId theCredentialTypeId = AutomationCredentialTypeId.fromRequirement(requirement);
        spinner.setId(theCredentialTypeId.Id);
        return view;
    }

    protected View createImageLabel(GenericFormsRequirement requirement) {
        View imageContainer = inflateTemplate(TemplateResourceID.ImageLabel);
        byte[] data = requirement.label.binaryMedia;
        // binaryMedia must hold decodable image bytes; decodeByteArray returns null otherwise, and
        // getWidth below would then throw.
        Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length);
        ImageView imageView = (ImageView) DialogBuilderUtils.findViewOfType(imageContainer, ImageView.class);
        imageView.setImageBitmap(src);

        // Fix the image view size to the bitmap size scaled by the display density.
        int intrinsicWidth = src.getWidth();
        int intrinsicHeight = src.getHeight();
        float pixelDensity = context.getResources().getDisplayMetrics().density;
        // For example, a 100 by 50 bitmap at density 2.0 gives 200 by 100 pixels. Setting the same
        // minimum and maximum fixes the view at that size.
        int adjustedWidth = (int) (intrinsicWidth * pixelDensity);
        int adjustedHeight = (int) (intrinsicHeight * pixelDensity);
        imageView.setMinimumWidth(adjustedWidth);
        imageView.setMinimumHeight(adjustedHeight);
        imageView.setMaxWidth(adjustedWidth);
        imageView.setMaxHeight(adjustedHeight);

        return imageContainer;
    }

    protected View createInputControl(GenericFormsRequirement requirement) {
        View view;
        DialogBuilderUtils.InputType type = DialogBuilderUtils.getInputType(requirement);
        switch (type) {
        case TextInput: {
            view = createTextInput(requirement);
            break;
        }
        case CheckBox: {
            view = createCheckBox(requirement);
            break;
        }
        // Buttons are routed to addButton by addRequirement, so reaching this case is treated as
        // an error.
        case Button: {
            AuthUtils.logDebug("createInputControlLayoutForRequirement was given a button but it should never manage buttons!? " + requirement);
            throw new RuntimeException("Button requirement wrongly passed to createInputForRequirement");
        }
        case ComboBox: {
            view = createComboBox(requirement);
            break;
        }
        case MultiComboBox: {
            view = createMultiComboBox(requirement);
            break;
        }
        case RadioButton: {
            view = createRadioButtons(requirement);
            break;
        }
        // Input types not handled above are logged and shown as a text field through
        // createFallbackInput.
        default: {
            AuthUtils.logDebug("Could not create the input control layout because the input type was not handled! " + requirement);
            view = createFallbackInput(requirement);
            break;
        }
        }
        return view;
    }

    protected View createInputLabel(GenericFormsRequirement requirement) {
        View view;
        // An image label takes precedence over an error, and an error takes precedence over a
        // plain label.
        if (DialogBuilderUtils.isImage(requirement)) {
            view = createImageLabel(requirement);
        }
        else if (hasError(requirement)) {
            view = createLabelView(TemplateResourceID.ErrorInputLabel, requirement);
        }
        else {
            view = createLabelView(TemplateResourceID.PlainInputLabel, requirement);
        }
        return view;
    }

    /**
     * Creates a view with labels used to display instructions and error statements during the authentication transaction.
     */
    protected View createLabelForType(GenericFormsRequirement requirement) {
        DialogBuilderUtils.LabelType type = DialogBuilderUtils.getLabelType(requirement);
        View view;
        switch (type) {
        case Image: {
            view = createImageLabel(requirement);
            break;
        }
        case Heading: {
            view = createLabelView(TemplateResourceID.HeadingLabel, requirement);
            break;
        }
        case Heading2: {
            view = createLabelView(TemplateResourceID.Heading2Label, requirement);
            break;
        }
        case Confirmation: {
            view = createLabelView(TemplateResourceID.ConfirmationLabel, requirement);
            break;
        }
        case Information: {
            view = createLabelView(TemplateResourceID.InformationLabel, requirement);
            break;
        }
        case Warning: {
            view = createLabelView(TemplateResourceID.WarningLabel, requirement);
            break;
        }
        case Error: {
            view = createLabelView(TemplateResourceID.ErrorLabel, requirement);
            break;
        }
        case Plain: {
            view = createLabelView(TemplateResourceID.PlainInputLabel, requirement);
            break;
        }
        // Label types not listed are logged and shown with the plain template.
        default: {
            AuthUtils.logInfoFormatted("The label type '%s' is Unknown or not handled. Treating label with text as plain.", requirement.label.type);
            view = createLabelView(TemplateResourceID.PlainInputLabel, requirement);
            break;
        }
        }
        return view;
    }

    protected View createLabelView(TemplateResourceID labelTemplateId, GenericFormsRequirement requirement) {
        GenericFormsLabel label = requirement.label;
        // A missing label or missing text gives an empty view rather than an exception.
        String text = label != null && label.text != null ? label.text : "";
        View labelContainer = inflateTemplate(labelTemplateId);
        // Every label template must contain a TextView with viewId02; otherwise this method
        // throws.
        TextView labelText = DialogBuilderUtils.findTextView(labelContainer, ViewIds.viewId02);
        if (labelText == null) {
            throw new RuntimeException("Could not find a TextView to set the control text for TemplateResourceID: " + labelTemplateId);
        }
        labelText.setText(toSpanned(text));

        if (DialogBuilderUtils.isInlineLabel(requirement)) {
            // Inline labels are drawn at 12sp in a separate color to set them apart from the
            // inputs.
            labelText.setTextSize(12.0f);
            labelText.setTextColor(ContextCompat.getColor(context, ColorIds.colorId02));
        }

        // Disable the highlight color when touching links in the label.
        labelText.setHighlightColor(Color.TRANSPARENT);
        // Links in label HTML open through launchLink in an external app, not through
        // handleAction.
        labelText.setMovementMethod(new LinkClickMovementMethod() {
            @Override
            public void onLinkClicked(String link) {
                launchLink(link);
            }
        });
        return labelContainer;
    }

    protected View createMultiComboBox(GenericFormsRequirement requirement) {
        GenericFormsMultiComboBoxInput input = (GenericFormsMultiComboBoxInput) requirement.input;
        View view = inflateTemplate(TemplateResourceID.MultiComboBox);
        MultiSelectSpinner spinner = DialogBuilderUtils.findMultiSelectSpinner(view);
        spinner.setTag(AutomationTag.create(requirement));
        AutomationCredentialTypeId theCredentialTypeId = AutomationCredentialTypeId.fromRequirement(requirement);
        spinner.setId(theCredentialTypeId.Id);
        String assistiveText = input.assistiveText;
        // The multi-select dialog title falls back from the assistive text to the label text, and
        // then to an empty string.
        if (TextUtils.isEmpty(assistiveText)) {
            GenericFormsLabel label = requirement.label;
            if (label != null && !TextUtils.isEmpty(label.text)) {
                assistiveText = requirement.label.text;
            }
        }
        String usedAssitiveText = TextUtils.isEmpty(assistiveText) ? "" : assistiveText;
        configureMultiComboBox(spinner, requirement.credential.id, usedAssitiveText, input.displayValueSelects);
        return view;
    }

    protected View createRadioButtons(GenericFormsRequirement requirement) {
        TemplateResourceID id = TemplateResourceID.RadioButton;
        View view = inflateTemplate(id);
        GenericFormsRadioButtonInput input = (GenericFormsRadioButtonInput) requirement.input;
        // The same RadioButton template serves for the group, inflated here, and for each button,
        // inflated again inside configureRadioGroup.
        configureRadioGroup(requirement, id, input.displayValues, input.initialSelection, view);
        return view;
    }

    protected View createTextInput(GenericFormsRequirement requirement) {

        View view = inflateTemplate(TemplateResourceID.TextCredential);
        TextInputLayout textInput = (TextInputLayout) DialogBuilderUtils.findViewOfType(view, TextInputLayout.class);

        // The TextInputLayout is optional in the template; without it, no hint or error is shown
        // at layout level.
        if (textInput != null) {
            if (!DialogBuilderUtils.isInlineLabel(requirement)) {
                textInput.setHint(requirement.label.text);
            }
            else {
                textInput.setHint("");
                textInput.setHintEnabled(false);
            }

            GenericFormsLabel labelFound = findLabel(requirement);
            boolean isError = DialogBuilderUtils.isError(labelFound);

            // An error from the label mapped to this credential is shown on the layout, and
            // configureTextInput then keeps the assistive text as a fixed hint.
            if (isError) {
                textInput.setError(labelFound.text);
                textInput.setErrorEnabled(true);
            }
        }

        EditText editText = DialogBuilderUtils.findEditText(view);
        GenericFormsInput input = requirement.input;
        if (input instanceof GenericFormsTextInput) {
            GenericFormsTextInput textInput1 = (GenericFormsTextInput) input;
            configureTextInput(requirement, editText, textInput1.initialValue, textInput1.assistiveText, textInput1.bReadOnly, textInput1.bSecret, textInput1.constraint);
        }
        else {
            // Inputs that are not GenericFormsTextInput get an empty, editable, non-secret field.
            configureTextInput(requirement, editText, "", "", false, Boolean.FALSE, "");
        }
        return view;
    }

    /**
     * A separate method so subclasses can override how unhandled input types are shown.
     */
    protected View createFallbackInput(GenericFormsRequirement requirement) {
        return createTextInput(requirement);
    }

    /**
     * Disables every control that was added to inputViews. Nothing in this class re-enables them;
     * the next createDialog builds new controls.
     */
    protected void disableInputs() {
        for (Object obj : inputViews) {
            ((View) obj).setEnabled(false);
        }
    }
}
