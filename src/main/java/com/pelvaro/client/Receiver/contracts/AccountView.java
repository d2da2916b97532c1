/*
 * Declares screen callbacks for showing or refreshing an account document and toggling its error
 * display, plus inherited error-listener callbacks.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface AccountView extends ErrorListener {
    void refreshAccount();

    void setErrorVisible(boolean visible);

    void showAccount(AccountDocument accountDocument);
}
