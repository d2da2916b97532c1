/*
 * Button input; the parser stores the Input/Button element's text in buton.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.formelements;

public class GenericFormsButtonInput extends GenericFormsInput
{
    public String buton;
}
