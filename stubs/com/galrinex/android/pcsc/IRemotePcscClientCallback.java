// Stand-in for the smart-card library's IRemotePcscClientCallback binder interface :
// the reader events the PC/SC service (IPCInterfacePcsc) sends to each client. Its Stub serves
// in-process binders only: the library's separate service apps are not part of this program.
package com.galrinex.android.pcsc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

public interface IRemotePcscClientCallback extends IInterface {
    int clientVersion() throws RemoteException;

    void readerAttached(String name, String type) throws RemoteException;

    void readerDetached(String name, String type) throws RemoteException;

    void readerAttachedV2(InterfaceDescription reader, VendorDescription vendor) throws RemoteException;

    void readerDetachedV2(InterfaceDescription reader) throws RemoteException;

    abstract class Stub extends Binder implements IRemotePcscClientCallback {
        private static final String DESCRIPTOR = "com.galrinex.android.pcsc.IRemotePcscClientCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
