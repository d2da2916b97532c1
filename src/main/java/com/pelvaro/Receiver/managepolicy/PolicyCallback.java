/*
 * Defines a one-method Binder interface that tells a listener the policy changed, together with
 * its stub and proxy. PolicyCallbackStub.asInterface returns the local object inside one process
 * or a PolicyCallbackProxy otherwise. The proxy sends transaction code 1, and the stub's
 * onTransact turns code 1 into onPolicyChanged. The call is one-way, so the sender neither waits
 * for the listener nor receives a reply or exception.
 */
package com.pelvaro.Receiver.managepolicy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PolicyCallback extends IInterface {
    void onPolicyChanged() throws RemoteException;

    abstract class PolicyCallbackStub extends Binder implements PolicyCallback {
        public PolicyCallbackStub() {
            // Registering the descriptor lets queryLocalInterface find this object in its own
            // process, so asInterface returns it without a proxy.
            attachInterface(this, "com.pelvaro.Receiver.managepolicy.IPolicyCallback");
        }

        /**
         * Used by the proxy only when the remote side reports the code as unhandled; it is null
         * unless defaultImpl is assigned.
         */
        public static PolicyCallback getDefaultImpl() {
            return PolicyCallbackProxy.defaultImpl;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Null gives null, a local PolicyCallback is returned directly, and any other binder is
         * wrapped in a new proxy.
         */
        public static PolicyCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.pelvaro.Receiver.managepolicy.IPolicyCallback");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof PolicyCallback)) {
                return new PolicyCallbackProxy(iBinder);
            }
            return (PolicyCallback) queryLocalInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Code 1 is the only method, and no reply is written because the proxy sends it
            // one-way.
            if (i == 1) {
                parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicyCallback");
                onPolicyChanged();
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // Answers IBinder.INTERFACE_TRANSACTION with the descriptor.
                parcel2.writeString("com.pelvaro.Receiver.managepolicy.IPolicyCallback");
                return true;
            }
        }

        private static class PolicyCallbackProxy implements PolicyCallback {
            public static PolicyCallback defaultImpl;
            private IBinder remote;

            PolicyCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.pelvaro.Receiver.managepolicy.PolicyCallback
            public void onPolicyChanged() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicyCallback");
                    // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is used and transact
                    // returns without waiting for the listener; the default implementation is
                    // called only when transact returns false.
                    if (this.remote.transact(1, obtain, null, 1) || PolicyCallbackStub.getDefaultImpl() == null) {
                        return;
                    }
                    PolicyCallbackStub.getDefaultImpl().onPolicyChanged();
                } finally {
                    // Recycled in finally so the pooled parcel is returned even if transact
                    // throws.
                    obtain.recycle();
                }
            }
        }
    }
}
