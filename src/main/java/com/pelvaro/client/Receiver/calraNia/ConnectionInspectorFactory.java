/*
 * Hands out receiver controllers through one shared factory instance, created when the class
 * loads; the private constructor keeps callers on that instance.
 */
package com.pelvaro.client.Receiver.calraNia;

import app.ui3.CalraNiaReceiverController;
import app.ui3.CalraNiaReceiverControllerImpl;

public final class ConnectionInspectorFactory {

    public static final ConnectionInspectorFactory instance = new ConnectionInspectorFactory();

    private ConnectionInspectorFactory() {
    }

    public final CalraNiaReceiverController createInspector() {
        // Each call builds a fresh controller; nothing is cached or reused between calls.
        return new CalraNiaReceiverControllerImpl();
    }
}
