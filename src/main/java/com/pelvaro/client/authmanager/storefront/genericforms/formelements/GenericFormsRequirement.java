/*
 * One parsed Requirement element: its credential, input and label, each always set by the parser.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.formelements;

public class GenericFormsRequirement
{
    public GenericFormsCredential credential;
    public GenericFormsInput input;
    public GenericFormsLabel label;
}
