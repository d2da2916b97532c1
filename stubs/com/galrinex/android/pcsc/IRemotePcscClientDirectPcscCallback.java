// Stand-in for the smart-card library's IRemotePcscClientDirectPcscCallback binder interface: the
// callback a direct PC/SC client registers with IRemotePcscServiceDirectPcsc. The program calls
// none of its events; asInterface gives the local object or a proxy that carries only the binder.
package com.galrinex.android.pcsc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IRemotePcscClientDirectPcscCallback extends IInterface {

    abstract class Stub extends Binder implements IRemotePcscClientDirectPcscCallback {
        private static final String DESCRIPTOR = "com.galrinex.android.pcsc.IRemotePcscClientDirectPcscCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemotePcscClientDirectPcscCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemotePcscClientDirectPcscCallback) {
                return (IRemotePcscClientDirectPcscCallback) local;
            }
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
