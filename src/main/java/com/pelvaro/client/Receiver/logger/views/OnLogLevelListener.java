/*
 * Callback with a level-selection hook and a general code-plus-object result hook.
 */
package com.pelvaro.client.Receiver.logger.views;

import androidx.annotation.NonNull;

public interface OnLogLevelListener {

    void onLevelSelected(int logLevel);

    void onResult(int code, @NonNull Object param);
}
