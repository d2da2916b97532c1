/*
 * Trimmed passcode field whose typed characters are masked. Any non-empty value passes validation.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import resources.ResourceIds;

public class PasscodeElement extends EditTextElement {


    public PasscodeElement(String name) {
        super(name, true, ResourceIds.passcodeHint, ResourceIds.passcodeError);
    }

    @Override
    public void bindEditText(EditText aEditText) {
        super.bindEditText(aEditText);

        // Set after the base binding so it replaces the plain-text input type. The transformation
        // method hides the typed characters on screen.
        this.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.getEditText().setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public String toString() {
        return describe("UiPasscode");
    }
}
