/*
 * Holds the string "ExplicitForms" as a shared package-level constant.
 */
package com.pelvaro.client.authmanager.storefront;

class ExplicitConstants
{
    public static final String EXPLICIT_FORMS =  "ExplicitForms";
}
