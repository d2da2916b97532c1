// Stand-in for the smart-card library's RemoteConnectionInterface :
// a client's connection to the PC/SC service; android/RemoteConnectionAndroid implements it.
package com.galrinex.android.pcsclite.client;

import android.app.Activity;

import com.galrinex.android.pcsc.type.InterfaceDescription;

import java.util.List;

public interface RemoteConnectionInterface {
    boolean bindPcscService();

    void unbindPcscService();

    List<InterfaceDescription> interfaces();

    boolean register(PcscStatusCallback callback, Activity activity);

    void unregister(PcscStatusCallback callback);

    boolean register(PcscReaderCallback callback, Activity activity);

    void unregister(PcscReaderCallback callback);
}
