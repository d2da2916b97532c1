/*
 * Declares smart card support: enabling and readiness checks, starting the service, adding and
 * removing listeners typed as StoresConfiguration, and a Completable that sets up a handler for a
 * Context.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import config.StoresConfiguration;

public interface SmartCardContract {
    boolean isSmartCardEnabled();

    void startSmartCardService();

    void addSmartCardListener(StoresConfiguration smartCardListener);

    boolean isSmartCardReady();

    void setSmartCardEnabled(boolean enabled);

    void removeSmartCardListener(StoresConfiguration smartCardListener);

    io.reactivex.Completable createSmartCardHandler(Context context);
}
