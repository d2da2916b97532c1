/*
 * Trimmed first-name field that fails when EmailUtils finds special characters in its text. The
 * listed characters are passed as the format argument inserted into the error message.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.client.Receiver.util.EmailUtils;

import resources.ResourceIds;

public class FirstNameElement extends EditTextElement {


    public FirstNameElement(String name) {

        super(name, true, ResourceIds.firstNameHint, ResourceIds.firstNameError, "!@#$%^&*(){}[]:;\'><\"?/~`| ");
    }

    @Override
    protected boolean isValid(String aValue) {
        return !(EmailUtils.hasSpecialCharacters(this.getText()));
    }

    @Override
    public String toString() {
        return this.describe("UiFirstName");
    }
}
