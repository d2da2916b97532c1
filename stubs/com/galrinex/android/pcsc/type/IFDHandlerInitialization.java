// Stand-in for the smart-card library's IFDHandlerInitialization :
// a reader driver as IPCServicePcsc starts, watches and stops it; the USB and virtual drivers implement it.
package com.galrinex.android.pcsc.type;

import android.content.Context;

public interface IFDHandlerInitialization {
    boolean initialize(Context context);

    void uninitialize(Context context);

    boolean isRunning();

    boolean isAttached();

    boolean isWireless();

    boolean isEmbedded();

    String name();

    String type();

    ReaderID ID();

    void setStateNotification(IFDHandlerStateNotification stateNotification);
}
