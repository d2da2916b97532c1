/*
 * Preference writer contract: bound to the Application, stores booleans by key, can be cleared.
 */
package com.pelvaro.client.Receiver.common;

import android.app.Application;

public interface PreferenceWriter2 {

    void clear();

    void init(Application app);

    void putBoolean(String key, boolean b);
}
