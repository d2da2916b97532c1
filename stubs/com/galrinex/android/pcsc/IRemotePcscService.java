// Stand-in for the smart-card library's IRemotePcscService binder interface :
// the PC/SC service's reader list and client registration; IPCInterfacePcsc implements it and
// RemoteConnectionAndroid calls it. asInterface gives in-process binders only: the library's separate
// service apps are not part of this program.
package com.galrinex.android.pcsc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.galrinex.android.pcsc.type.InterfaceDescription;

import java.util.List;

public interface IRemotePcscService extends IInterface {
    List<InterfaceDescription> interfaces() throws RemoteException;

    void registerServiceCallback(IRemotePcscClientCallback callback) throws RemoteException;

    void unregisterServiceCallback(IRemotePcscClientCallback callback) throws RemoteException;

    void requestStateOfReaders(IRemotePcscClientCallback callback) throws RemoteException;

    int serviceVersion() throws RemoteException;

    abstract class Stub extends Binder implements IRemotePcscService {
        private static final String DESCRIPTOR = "com.galrinex.android.pcsc.IRemotePcscService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemotePcscService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemotePcscService) {
                return (IRemotePcscService) local;
            }
            throw new UnsupportedOperationException("no PC/SC service outside this process");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
