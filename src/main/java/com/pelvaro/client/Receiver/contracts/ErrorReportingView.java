/*
 * View contract that shows or dismisses an ErrorType error and logs error details by host, code
 * and timestamp.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface ErrorReportingView extends ErrorListener {

    void showError(ErrorType errorType);

    void dismissError();

    void logErrorDetails(String host, String error, String code, long timestamp);
}
