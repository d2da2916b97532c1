/*
 * Combobox input; displayValues and values pair by index, or stay null when the counts differ.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.formelements;

public class GenericFormsComboboxInput extends GenericFormsInput
{
    public String   initialSelection;
    public String[] displayValues;
    public String[] values;
    public String   assistiveText;
}
