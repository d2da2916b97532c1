// Stand-in for the smart-card library's IRemotePcscServiceBtStatus binder interface :
// the Bluetooth reader status service that BtReader binds. That service runs in the library's separate
// apps, which are not part of this program: asInterface serves in-process binders only.
package com.galrinex.android.pcsc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.galrinex.android.pcsclite.client.BtClientCallback;

import java.util.Map;

/**
 * Declares the Bluetooth reader status calls, but its Stub cannot serve them: asInterface gives
 * null for a null binder, gives back the binder's own local object when it implements this
 * interface, and throws otherwise, unlike an AIDL-generated Stub, which wraps a binder from
 * another process in a proxy.
 */
public interface IRemotePcscServiceBtStatus extends IInterface {
    void registerBtStatusCallback(BtClientCallback callback) throws RemoteException;

    void unregisterBtStatusCallback(BtClientCallback callback) throws RemoteException;

    void cancelConnect() throws RemoteException;

    int connect(String reader) throws RemoteException;

    int connectionState() throws RemoteException;

    int connectionStateOf(String reader) throws RemoteException;

    int cryptoVersion() throws RemoteException;

    int driverVersion() throws RemoteException;

    int driverVersionOf(String reader) throws RemoteException;

    Map<String, String> getPairedReaders() throws RemoteException;

    int readerVersion() throws RemoteException;

    int readerVersionOf(String reader) throws RemoteException;

    int waitOnStatusChange(int currentState) throws RemoteException;

    final class Stub {
        private static final String DESCRIPTOR = "com.galrinex.android.pcsc.IRemotePcscServiceBtStatus";

        private Stub() {
        }

        public static IRemotePcscServiceBtStatus asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemotePcscServiceBtStatus) {
                return (IRemotePcscServiceBtStatus) local;
            }
            throw new UnsupportedOperationException("no Bluetooth reader service outside this process");
        }
    }
}
