/*
 * Defines a Binder interface for reading managed policy values and registering change callbacks,
 * together with the stub and proxy that carry it across processes. A caller holding an IBinder
 * uses PolicyStub.asInterface to get either the local object or a PolicyProxy. Each proxy method
 * writes the interface token and its arguments into a Parcel, calls transact with a fixed code,
 * and reads the reply. On the serving side PolicyStub.onTransact checks the token, reads the
 * arguments in the same order, calls the concrete method and writes the result, so codes 1 to 8
 * and argument order must match on both sides.
 */
package com.pelvaro.Receiver.managepolicy;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Policy extends IInterface {
    /**
     * May return null; across processes a null result travels as a 0 marker instead of a bundle.
     */
    Bundle getAll() throws RemoteException;
    Bundle getBundle(String str) throws RemoteException;
    /**
     * In each typed getter the second argument is the default; PolicyImpl returns it when the key
     * is not present.
     */
    boolean getBoolean(String str, boolean z) throws RemoteException;
    int getInt(String str, int i) throws RemoteException;
    long getLong(String str, long j) throws RemoteException;
    String getString(String str, String str2) throws RemoteException;
    void refresh() throws RemoteException;
    void registerCallback(PolicyCallback policyCallback) throws RemoteException;

    /**
     * Base class for the serving side: a subclass implements the Policy methods, and this class
     * decodes incoming transactions into calls on them.
     */
    abstract class PolicyStub extends Binder implements Policy {
        /**
         * Fallback that proxies use when the remote side does not handle a transaction code; it is
         * null unless PolicyProxy.defaultImpl is assigned.
         */
        public static Policy getDefaultImpl() {
            return PolicyProxy.defaultImpl;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public PolicyStub() {
            // Registers this object under the descriptor so that queryLocalInterface on the same
            // binder finds it, which lets asInterface skip the proxy inside one process.
            attachInterface(this, "com.pelvaro.Receiver.managepolicy.IPolicy");
        }

        /**
         * Null in gives null out. When the binder lives in this process and carries a Policy, the
         * object itself is returned and calls are direct; otherwise every call is marshalled
         * through a new PolicyProxy.
         */
        public static Policy asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof Policy)) {
                return new PolicyProxy(iBinder);
            }
            return (Policy) queryLocalInterface;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // 1598968902 is IBinder.INTERFACE_TRANSACTION; the reply is just the descriptor
            // string, with no exception header.
            if (i == 1598968902) {
                parcel2.writeString("com.pelvaro.Receiver.managepolicy.IPolicy");
                return true;
            }
            switch (i) {
                case 1:
                    // enforceInterface throws SecurityException when the token written by
                    // writeInterfaceToken does not match, so a parcel meant for another interface
                    // is rejected before any argument is read.
                    parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    // Java evaluates arguments left to right, so the key is read before the
                    // default, which is the order the proxy writes them.
                    String string = getString(parcel.readString(), parcel.readString());
                    // The exception header must come before the value, because the proxy calls
                    // readException before it reads the result.
                    parcel2.writeNoException();
                    parcel2.writeString(string);
                    return true;
                case 2:
                    parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    // Booleans travel as ints: any nonzero int read is true, and a true result is
                    // written back as 1.
                    boolean z = getBoolean(parcel.readString(), parcel.readInt() != 0);
                    parcel2.writeNoException();
                    parcel2.writeInt(z ? 1 : 0);
                    return true;
                case 3:
                    parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    int i3 = getInt(parcel.readString(), parcel.readInt());
                    parcel2.writeNoException();
                    parcel2.writeInt(i3);
                    return true;
                case 4:
                    parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    Bundle bundle = getBundle(parcel.readString());
                    parcel2.writeNoException();
                    // A leading int marks presence: 1 followed by the bundle, or 0 alone for null;
                    // getBundle and getAll in the proxy read the same layout. Flag 1 is
                    // Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                    if (bundle != null) {
                        parcel2.writeInt(1);
                        bundle.writeToParcel(parcel2, 1);
                    } else {
                        parcel2.writeInt(0);
                    }
                    return true;
                case 5:
                    parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    Bundle all = getAll();
                    parcel2.writeNoException();
                    if (all != null) {
                        parcel2.writeInt(1);
                        all.writeToParcel(parcel2, 1);
                    } else {
                        parcel2.writeInt(0);
                    }
                    return true;
                case 6:
                    parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    long j = getLong(parcel.readString(), parcel.readLong());
                    parcel2.writeNoException();
                    parcel2.writeLong(j);
                    return true;
                case 7:
                    parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    refresh();
                    parcel2.writeNoException();
                    return true;
                case 8:
                    parcel.enforceInterface("com.pelvaro.Receiver.managepolicy.IPolicy");
                    // The strong binder is turned back into a PolicyCallback, a proxy when it came
                    // from another process, so the implementation can call it later; a null binder
                    // yields a null callback.
                    registerCallback(PolicyCallback.PolicyCallbackStub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact, which returns false for codes it does
                    // not handle.
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }

        /**
         * Client-side Policy that forwards every call to the remote binder it wraps.
         */
        private static class PolicyProxy implements Policy {
            public static Policy defaultImpl;
            private IBinder remote;

            PolicyProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.pelvaro.Receiver.managepolicy.Policy
            public void registerCallback(PolicyCallback policyCallback) throws RemoteException {
                // Parcel.obtain takes parcels from a pool; the finally block recycles both, so
                // they return to the pool even when transact or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicy");
                    // A null callback is sent as a null binder, which the stub turns back into
                    // null.
                    obtain.writeStrongBinder(policyCallback != null ? policyCallback.asBinder() : null);
                    // transact returns false when the remote does not handle the code; only then,
                    // and only if a default implementation is set, is the call redirected to it.
                    // Otherwise readException rethrows any exception recorded in the reply.
                    if (this.remote.transact(8, obtain, obtain2, 0) || PolicyStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        PolicyStub.getDefaultImpl().registerCallback(policyCallback);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.pelvaro.Receiver.managepolicy.Policy
            public Bundle getBundle(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicy");
                    obtain.writeString(str);
                    if (!this.remote.transact(4, obtain, obtain2, 0) && PolicyStub.getDefaultImpl() != null) {
                        return PolicyStub.getDefaultImpl().getBundle(str);
                    }
                    obtain2.readException();
                    // Reads the presence marker written by the stub: nonzero means a bundle
                    // follows, zero means the result is null.
                    return obtain2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(obtain2) : null;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.pelvaro.Receiver.managepolicy.Policy
            public boolean getBoolean(String str, boolean z) throws RemoteException {
                // Starts true and is cleared only when the reply int is 0, which matches the
                // stub's 1-or-0 encoding.
                boolean z2 = true;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicy");
                    obtain.writeString(str);
                    // The default goes out as 1 or 0, and the stub reads any nonzero value as
                    // true.
                    obtain.writeInt(z ? 1 : 0);
                    if (!this.remote.transact(2, obtain, obtain2, 0) && PolicyStub.getDefaultImpl() != null) {
                        return PolicyStub.getDefaultImpl().getBoolean(str, z);
                    }
                    obtain2.readException();
                    if (obtain2.readInt() == 0) {
                        z2 = false;
                    }
                    return z2;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.pelvaro.Receiver.managepolicy.Policy
            public int getInt(String str, int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicy");
                    obtain.writeString(str);
                    obtain.writeInt(i);
                    // The reply is read unless transact failed and a default implementation
                    // exists; this is the same rule as in registerCallback with the condition
                    // written the other way round.
                    if (this.remote.transact(3, obtain, obtain2, 0) || PolicyStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readInt();
                    }
                    return PolicyStub.getDefaultImpl().getInt(str, i);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.pelvaro.Receiver.managepolicy.Policy
            public long getLong(String str, long j) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicy");
                    obtain.writeString(str);
                    obtain.writeLong(j);
                    if (this.remote.transact(6, obtain, obtain2, 0) || PolicyStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readLong();
                    }
                    return PolicyStub.getDefaultImpl().getLong(str, j);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.pelvaro.Receiver.managepolicy.Policy
            public String getString(String str, String str2) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicy");
                    obtain.writeString(str);
                    obtain.writeString(str2);
                    if (this.remote.transact(1, obtain, obtain2, 0) || PolicyStub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return obtain2.readString();
                    }
                    return PolicyStub.getDefaultImpl().getString(str, str2);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.pelvaro.Receiver.managepolicy.Policy
            public void refresh() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicy");
                    // refresh sends only the token, so apart from the exception header the reply
                    // is empty.
                    if (this.remote.transact(7, obtain, obtain2, 0) || PolicyStub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        PolicyStub.getDefaultImpl().refresh();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.pelvaro.Receiver.managepolicy.Policy
            public Bundle getAll() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.pelvaro.Receiver.managepolicy.IPolicy");
                    if (!this.remote.transact(5, obtain, obtain2, 0) && PolicyStub.getDefaultImpl() != null) {
                        return PolicyStub.getDefaultImpl().getAll();
                    }
                    obtain2.readException();
                    return obtain2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(obtain2) : null;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
