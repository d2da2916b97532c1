/*
 * Trimmed user-name field with its own hint and error resources; any non-empty text passes
 * validation.
 */
package com.pelvaro.client.Receiver.ui.elements;

import resources.ResourceIds;

public class UserNameElement extends EditTextElement {


    public UserNameElement(String name) {

        super(name, true, ResourceIds.userNameHint, ResourceIds.userNameError);
    }

    @Override
    public String toString() {
        return super.describe("UiUserName");
    }
}
