/*
 * Declares a session screen's loading, progress, dismissal and error display, including a
 * resource-specific error that carries two ids, a type and a timestamp.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface SessionView extends ErrorListener {
    void showError(ErrorType errorType);

    void showLoading();

    void showProgress(int progress);

    void hideLoading();

    void dismiss();

    void showResourceError(String id1, String id2, Resource.ResourceType type, long timestamp);
}
