/*
 * Trimmed last-name field that fails when EmailUtils finds special characters in its text. The
 * listed characters are passed as the format argument for the error message.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.client.Receiver.util.EmailUtils;

import resources.ResourceIds;

public class LastNameElement extends EditTextElement {


    public LastNameElement(String name) {

        super(name, true, ResourceIds.lastNameHint, ResourceIds.lastNameError, "!@#$%^&*(){}[]:;\'><\"?/~`| ");
    }


    @Override
    protected boolean isValid(String aValue) {
        return !EmailUtils.hasSpecialCharacters(this.getText());
    }


    @Override
    public String toString() {
        return super.describe("UiLastName");
    }
}
