/*
 * Adapts a Runnable to ResponseCallback so that the listener runs once per response, whether the
 * response is a success or an error. An error response is logged first, and the content of a
 * successful response is ignored.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;

import responsehandlers.ResponseCallback;

public class ListenerResultCallback extends ResponseCallback {
    private static final String TAG = "ListenerResultCallback";

    private final Logger logger;
    private final Runnable onCompletedListener;

    public ListenerResultCallback(Logger logger, Runnable onCompletedListener) {
        this.logger = logger;
        this.onCompletedListener = onCompletedListener;
    }

    @Override
    public void handleResponse(ConfigurationResponse response) {
        onCompletedListener.run();
    }

    @Override
    public void reportError(ConfigurationResponse response) {
        logger.e(TAG, "reportError: " + response);
        onCompletedListener.run();
    }
}
