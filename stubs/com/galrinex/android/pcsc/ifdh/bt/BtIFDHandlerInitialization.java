// Stand-in for the smart-card library's Bluetooth reader driver .
// The Bluetooth reader stack is a device not rebuilt here: initialize reports it unsupported, so
// IPCServicePcsc leaves it out of its drivers.
package com.galrinex.android.pcsc.ifdh.bt;

import android.content.Context;

import com.galrinex.android.middleware.FipsOpenSSL;
import com.galrinex.android.pcsc.type.IFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerStateNotification;
import com.galrinex.android.pcsc.type.ReaderID;

public class BtIFDHandlerInitialization implements IFDHandlerInitialization {
    private final FipsOpenSSL openSsl;
    private IFDHandlerStateNotification stateNotification;

    public BtIFDHandlerInitialization(FipsOpenSSL openSsl) {
        this.openSsl = openSsl;
    }

    @Override
    public boolean initialize(Context context) {
        return false;
    }

    @Override
    public void uninitialize(Context context) {
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isEmbedded() {
        return false;
    }

    @Override
    public String name() {
        return "Bluetooth smart card reader";
    }

    @Override
    public String type() {
        return "BT";
    }

    @Override
    public ReaderID ID() {
        return null;
    }

    @Override
    public void setStateNotification(IFDHandlerStateNotification stateNotification) {
        this.stateNotification = stateNotification;
    }
}
