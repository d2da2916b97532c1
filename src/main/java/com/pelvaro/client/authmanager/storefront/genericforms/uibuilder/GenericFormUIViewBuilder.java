/*
 * Turns a parsed form into Android views and later reads them back. buildLinearLayout makes one
 * widget per parsed field or label, adds it to the layout and stores with the layout the
 * requirements it handled. getUserInputMap later walks that stored list, finds each widget by its
 * credential-id tag and fills the maps of entered values. buildLinearLayout must run on a layout
 * before getUserInputMap reads it.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsButtonInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsComboboxInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;
import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParserUtils;

import java.util.ArrayList;
import java.util.Map;

public class GenericFormUIViewBuilder {
    /**
     * Value posted for a button requirement, whose widget is never shown.
     */
    public static final String DefaultButtonValue = "1";
    
    public static void buildLinearLayout(final GenericFormsParser parser, final GenericFormsLinearLayout linearLayout, final Activity activity, final int editTextOptions, final int textViewOptions) {

        // Holds only the requirements that got a view or are buttons; this list, not the
        // candidates, is what getUserInputMap iterates.
        final ArrayList<GenericFormsRequirement> usedFormElements = new ArrayList<GenericFormsRequirement>();
        
        final ArrayList<GenericFormsRequirement> candidateFormElements = GenericFormsParserUtils.getInputFieldsAndLabels(parser);
        
        for (GenericFormsRequirement element : candidateFormElements) {
            View view = null;
            if (element.input instanceof GenericFormsTextInput) {
                final GenericFormEditText editText = new GenericFormEditText(activity);
                editText.mapStateToReqiurement(element, editTextOptions);
                view = editText;
            } else if (element.input instanceof GenericFormsComboboxInput) {
                final GenericFormsSpinner spinner = new GenericFormsSpinner(activity);
                // Spinners get the edit-text flags too, but GenericFormsSpinner does not use its
                // flags.
                spinner.mapStateToReqiurement(element, editTextOptions);
                view = spinner;
            } else if (element.input instanceof GenericFormsInput && "none".equals(element.credential.type)) {
                final GenericFormsTextView textView = new GenericFormsTextView(activity);
                textView.mapStateToReqiurement(element, textViewOptions);
                view = textView;
            } else if (element.input instanceof GenericFormsButtonInput) {
                // don't show button - the dialog has its own - but remember it so its value is posted back
                usedFormElements.add(element);
            }
            
            if (view != null) {
                // Each widget fills the layout's width and is as tall as its content.
                linearLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                usedFormElements.add(element);
            }
        }
        
        linearLayout.setRequirements(usedFormElements);
    }
    
    /**
     * Fills userInputMap with text-field values keyed by requirement, and transmitMap with every
     * value keyed by credential id; an entry already present under the same key is overwritten.
     */
    public static void getUserInputMap(final GenericFormsLinearLayout linearLayout, final Map<GenericFormsRequirement, String> userInputMap, final Map<String, String> transmitMap) {
        
        final ArrayList<GenericFormsRequirement> widgets = linearLayout.getWidgets();
        for (GenericFormsRequirement widget : widgets) {
            if (widget.input instanceof GenericFormsTextInput) {
                final String tag = widget.credential.id;
                // An empty id gives no tag to look up, so the field is skipped.
                if (! "".equals(tag)) {
                    final GenericFormEditText editText = (GenericFormEditText)linearLayout.findViewWithTag(tag);
                    if (editText != null) {
                        final String value;
                        value = editText.getText().toString();
                        userInputMap.put(widget, value);
                        transmitMap.put(widget.credential.id, value);
                    }
                }
            } else if (widget.input instanceof GenericFormsButtonInput) {
                // Buttons always post DefaultButtonValue, even though no view exists for them.
                transmitMap.put(widget.credential.id, DefaultButtonValue);
            } else if (widget.input instanceof GenericFormsComboboxInput) {
                final String tag = widget.credential.id;
                if (! "".equals(tag)) {
                    final GenericFormsSpinner spinner = (GenericFormsSpinner)linearLayout.findViewWithTag(tag);
                    if (spinner != null) {
                        final GenericFormsComboboxInput combobox = (GenericFormsComboboxInput)widget.input;
                        // The spinner position indexes values, not displayValues, so the shown
                        // text and the posted value may differ; for example, position 2 posts
                        // values[2].
                        final int valueId = spinner.getSelectedItemPosition();
                        final String value = combobox.values[valueId];
                        // Combobox choices go only into transmitMap, not into userInputMap.
                        transmitMap.put(widget.credential.id, value);
                    }
                }
            }
        }
    }    
}
