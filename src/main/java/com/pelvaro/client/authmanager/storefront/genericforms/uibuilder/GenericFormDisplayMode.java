/*
 * Chooses whether a form is always shown or may auto-answer.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

public enum GenericFormDisplayMode {
    DisplayAlways,
    DisplayAllowAutoAnswer
}
