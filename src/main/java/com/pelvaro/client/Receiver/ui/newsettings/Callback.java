/*
 * Declares a single no-argument, no-result hook that callers trigger through fire().
 */
package com.pelvaro.client.Receiver.ui.newsettings;

public interface Callback {
    void fire();
}
