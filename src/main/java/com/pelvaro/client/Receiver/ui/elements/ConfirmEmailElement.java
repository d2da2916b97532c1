package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.client.Receiver.util.EmailUtils;

import resources.ResourceIds;

/**
 * Email confirmation field; it checks only the format of its own text and does not compare it with
 * another field.
 */
public class ConfirmEmailElement extends EditTextElement {

    public ConfirmEmailElement(String name) {
        super(name, true, ResourceIds.confirmEmailHint, ResourceIds.confirmEmailError);
    }

    @Override
    protected boolean isValid(String aValue) {
        // Reads the trimmed field text, not the argument.
        return EmailUtils.isValidEmail(this.getText());
    }

    @Override
    public String toString() {
        return super.describe("UiConfirmEmailAddress");
    }
}
