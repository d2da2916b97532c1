/*
 * Holds a requirement's Credential/Type, ID and SaveID text from the response.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.formelements;

public class GenericFormsCredential
{
    public String type;
    public String id;
    public String saveId;
}
