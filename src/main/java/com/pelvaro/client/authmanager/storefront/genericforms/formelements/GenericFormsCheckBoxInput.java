/*
 * Checkbox input; initialValue is true only when the response says exactly "true".
 */
package com.pelvaro.client.authmanager.storefront.genericforms.formelements;

public class GenericFormsCheckBoxInput extends GenericFormsInput
{
    public boolean initialValue;
}
