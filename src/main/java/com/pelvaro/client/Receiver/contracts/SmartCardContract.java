package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import settings.RegionSettings;

/**
 * Turns smart card support on and off, starts its service and tracks listeners.
 */
public interface SmartCardContract {
    boolean isSmartCardEnabled();

    void startSmartCardService();

    void addSmartCardListener(RegionSettings smartCardListener);

    boolean isSmartCardReady();

    void setSmartCardEnabled(boolean enabled);

    void removeSmartCardListener(RegionSettings smartCardListener);

    io.reactivex.Completable createSmartCardHandler(Context context);
}
