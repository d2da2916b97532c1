/*
 * Drop-down widget that lists a combobox requirement's display values, preselects the initial
 * choice and tags itself with the credential id so the layout can find it; displayFlags are not
 * used.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsComboboxInput;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;

public class GenericFormsSpinner extends Spinner implements IGenericFormsUIElement {

    private GenericFormsRequirement m_FormRequirement;
    
    public GenericFormsSpinner(final Context context) {
        super(context);
    }
    
    public void mapStateToReqiurement(final GenericFormsRequirement inputFieldRequirement, final int displayFlags) {
        m_FormRequirement = inputFieldRequirement;
            
        if (m_FormRequirement.input instanceof GenericFormsComboboxInput) {
            final GenericFormsComboboxInput comboboxInput = (GenericFormsComboboxInput)m_FormRequirement.input;
            // The adapter shows displayValues; getUserInputMap turns the selected position back
            // into a posted value by indexing values with the same position.
            final ArrayAdapter<String> new_adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, comboboxInput.displayValues);
            new_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
            setAdapter(new_adapter);
            
            // select the entry matching the initial selection, if any
            final String initialSelection = comboboxInput.initialSelection;
            // The first display value equal to initialSelection is chosen; with no match, the
            // spinner keeps its default selection.
            for (int i = 0 ; i < comboboxInput.displayValues.length ; i++) {
                if (comboboxInput.displayValues[i].equals(initialSelection)) {
                    setSelection(i);
                    break;
                }
            }
            
            final String credentialId = inputFieldRequirement.credential.id;
            // Only combobox inputs get a tag, so for other inputs findViewWithTag would not find
            // this spinner.
            setTag(credentialId);
        }
    }
}
