/*
 * Trimmed email field that is valid only when EmailUtils.isValidEmail accepts its current text. A
 * non-empty preset address, if set, is filled in when the field is bound.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.widget.EditText;

import com.pelvaro.client.Receiver.util.EmailUtils;

import resources.ResourceIds;

public class EmailAddressElement extends EditTextElement {
    private String presetEmail = null;

    public EmailAddressElement(String name) {

        super(name, true, ResourceIds.emailHint, ResourceIds.emailError);
    }

    @Override
    protected boolean isValid(String aValue) {
        return EmailUtils.isValidEmail(this.getText());
    }

    @Override
    public void bindEditText(EditText aEditText) {
        super.bindEditText(aEditText);
        if (presetEmail != null && !presetEmail.isEmpty()) {
            this.getEditText().setText(presetEmail);
        }
    }

    @Override
    public String toString() {
        return this.describe("UiEmailAddress");
    }
}
