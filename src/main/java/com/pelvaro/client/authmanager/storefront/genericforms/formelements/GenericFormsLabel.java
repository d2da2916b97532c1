/*
 * Holds a requirement's Label/Text and Label/Type strings from the response.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.formelements;

public class GenericFormsLabel
{
    public String text;
    public String type;
}
