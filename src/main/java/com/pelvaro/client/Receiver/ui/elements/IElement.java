package com.pelvaro.client.Receiver.ui.elements;

/**
 * Base of the form elements that a prompt shows: a named field of one {@link UIType}.
 */
public abstract class IElement {
    public enum UIType {
        BUTTON, CONFIRM_EMAIL_ADDR, DOMAIN, EDITTEXT, EMAIL_ADDR, FIRST_NAME, HEADER, LAST_NAME, PASSCODE, PASSWORD, PIN,
        SPINNER, TEXTVIEW, USERNAME
    }

    private final String name;
    private boolean errorVisible;

    protected IElement(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The older elements (Ui*) name their type; the newer ones are told apart by their class.
     */
    public UIType getType() {
        return null;
    }

    /**
     * The older elements (Ui*) show a label; the newer ones keep their own.
     */
    public String getLabel() {
        return null;
    }

    public boolean isErrorVisible() {
        return this.errorVisible;
    }

    protected boolean validate() {
        return true;
    }

    @Override
    public String toString() {
        return "name='" + this.name + "', errorVisible=" + this.errorVisible + ", ";
    }
}
