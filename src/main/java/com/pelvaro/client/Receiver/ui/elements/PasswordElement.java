/*
 * Untrimmed, masked password field. validate always returns true, so validateAll never counts it
 * as failed and never shows its error, even when it is empty.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import resources.ResourceIds;

public class PasswordElement extends EditTextElement {

    public PasswordElement(String name) {

        super(name, false, ResourceIds.passwordHint, ResourceIds.passwordError);
    }

    @Override
    protected boolean validate() {
        return true;
    }

    @Override
    public void bindEditText(EditText aEditText) {
        super.bindEditText(aEditText);
        // Replaces the base input type with the password variation alone, and masks the typed
        // text.
        this.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.getEditText().setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public String toString() {
        return describe("UiPassword");
    }
}
