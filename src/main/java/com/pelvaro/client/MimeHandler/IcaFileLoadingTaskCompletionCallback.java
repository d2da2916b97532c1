/*
 * Receives the result of an ICA file load once the background task finishes.
 */
package com.pelvaro.client.MimeHandler;

import com.pelvaro.client.MimeHandler.asynctasks.IcaFileLoadResult;

public interface IcaFileLoadingTaskCompletionCallback {
    void onIcaFileLoadingTaskComplete( IcaFileLoadResult result );
}
