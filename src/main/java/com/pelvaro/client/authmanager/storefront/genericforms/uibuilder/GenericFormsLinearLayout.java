/*
 * Layout that holds the generated form widgets and the list of requirements they stand for, set by
 * GenericFormUIViewBuilder.buildLinearLayout. populateFields copies data values into matching text
 * fields, matching each key against the credential type of the text-input requirements.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;

import java.util.ArrayList;
import java.util.Map;

public class GenericFormsLinearLayout extends LinearLayout {
    /**
     * Null until setRequirements is called; it also includes button requirements that have no
     * view.
     */
    public ArrayList<GenericFormsRequirement> m_widgets;
    
    public GenericFormsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setRequirements(final ArrayList<GenericFormsRequirement> widgets) {
        m_widgets = widgets;
    }
    
    public ArrayList<GenericFormsRequirement> getWidgets() {
        return m_widgets;
    }
    
    /**
     * Keys are credential types, and a field is only filled when its initial value is empty, so
     * the form's own initial text is kept; for example, {"email" to "x"} fills the first text
     * field of type "email" whose initialValue is "".
     */
    public void populateFields(final Map<String,String> data) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            final String key = entry.getKey();
            final GenericFormsRequirement element = findInputFieldWithType(key, m_widgets);
            if (element != null) {
                if (element.input instanceof GenericFormsTextInput) {
                    if ("".equals(((GenericFormsTextInput)element.input).initialValue)) {
                        final String tag = element.credential.id;
                        final GenericFormEditText editText = (GenericFormEditText)findViewWithTag(tag);
                        editText.setText(entry.getValue());
                    }
                }
            }
        }
    }
    
    /**
     * Returns the first text-input requirement whose credential type equals key, or null when none
     * does.
     */
    private static GenericFormsRequirement findInputFieldWithType(final String key, final ArrayList<GenericFormsRequirement> elements) {
        GenericFormsRequirement result = null;
        for (GenericFormsRequirement element : elements) {
            if (element.input instanceof GenericFormsTextInput) {
                final String type = element.credential.type;
                if (type.equals(key)) {
                    result = element;
                    break;
                }
            }
        }
        return result;
    }
}
