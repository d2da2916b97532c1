/*
 * Text input; flags are true only for an exact "true", and strings are empty when absent.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.formelements;

public class GenericFormsTextInput extends GenericFormsInput
{
    public boolean bReadOnly;
    public boolean bSecret;
    public String  constraint;
    public String  initialValue;
    public String  assistiveText;
}
