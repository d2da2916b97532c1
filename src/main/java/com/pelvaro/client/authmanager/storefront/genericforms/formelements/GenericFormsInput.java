/*
 * Base input, also used as-is when a requirement has no recognised input child.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.formelements;

public class GenericFormsInput
{
}
