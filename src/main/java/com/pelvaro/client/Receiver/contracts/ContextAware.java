/*
 * Declares a single hook for handing an Android Context to an implementor.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

public interface ContextAware {
    void attachContext(Context context);
}
