/*
 * Trimmed PIN field. After the base binding it switches input to the URI text variation, and any
 * non-empty value passes validation.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.text.InputType;
import android.widget.EditText;

import resources.ResourceIds;

public class PinElement extends EditTextElement {

    public PinElement(String name) {
        super(name, true, ResourceIds.pinHint, ResourceIds.pinError);
    }

    @Override
    public void bindEditText(EditText aEditText) {
        super.bindEditText(aEditText);
        getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }

    @Override
    public String toString() {
        return describe("UiPin");
    }
}
