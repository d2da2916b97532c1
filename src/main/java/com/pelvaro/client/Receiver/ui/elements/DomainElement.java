package com.pelvaro.client.Receiver.ui.elements;

import resources.ResourceIds;

/**
 * Trimmed domain field with domain hint and error texts.
 */
public class DomainElement extends EditTextElement {


    public DomainElement(String name) {
        super(name, true, ResourceIds.domainHint, ResourceIds.domainError);
    }

    @Override
    public String toString() {
        return super.describe("UiDomain");
    }
}
