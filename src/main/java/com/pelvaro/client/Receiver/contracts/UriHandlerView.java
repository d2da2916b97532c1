/*
 * View contract that opens a Uri and shows errors by ErrorType or a visibility flag.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;

import com.pelvaro.client.Receiver.config.ErrorType;

public interface UriHandlerView {
    void openUri(Uri uri);

    void setErrorVisible(boolean isSecureHubInstalled);

    void showErrorType(ErrorType error);
}
