/*
 * A callback through which an error category is reported to be shown.
 */
package com.pelvaro.client.Receiver.ui;

import com.pelvaro.client.Receiver.config.ErrorType;

public interface ErrorListener {
    public void showErrorType(ErrorType errorType);
}
