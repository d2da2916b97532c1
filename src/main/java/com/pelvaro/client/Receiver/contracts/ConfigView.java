/*
 * Declares a config screen that can open its dialog and toggle an error display.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface ConfigView extends ErrorListener {
    void showConfigDialog();

    void setErrorVisible(boolean visible);
}
