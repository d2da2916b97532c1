/*
 * Told when the error dialog closes through OK or cancel.
 */
package com.pelvaro.client.authmanager.storefront.genericforms.uibuilder;

public interface IGenericFormErrorCallback {
    void onErrorDialogDismiss();
}
