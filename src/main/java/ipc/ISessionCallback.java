/*
 * Defines the binder interface through which the master sends a session process a numbered command
 * or an event bundle. Stub decodes the two transaction codes and calls onCommand or
 * onEventMessage, and Proxy encodes both through one call method that writes a single payload
 * after the interface token.
 */
package ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A session process's side of the link: the calls the session manager master makes on it.
 */
public interface ISessionCallback extends IInterface {
    /**
     * @param command 0 closes the process if it holds no session, 1 cleans up and kills it, 2
     *                closes all its sessions
     */
    void onCommand(int command) throws RemoteException;

    void onEventMessage(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements ISessionCallback {
        private static final String DESCRIPTOR = "ipc.ISessionCallback";
        static final int COMMAND = FIRST_CALL_TRANSACTION;
        static final int EVENT_MESSAGE = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISessionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISessionCallback ? (ISessionCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Only COMMAND and EVENT_MESSAGE are handled here; any other code, apart from the
            // interface query, goes to Binder's own handling.
            if (code != COMMAND && code != EVENT_MESSAGE) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == COMMAND) {
                onCommand(data.readInt());
            } else {
                // The stub's class loader is passed to readBundle for unparceling the bundle's
                // values.
                onEventMessage(data.readBundle(Stub.class.getClassLoader()));
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ISessionCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes exactly one payload: the command int when command is non-null, otherwise the
             * bundle. The stub reads that same single value according to the code.
             */
            private void call(int code, Integer command, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (command != null) {
                        data.writeInt(command);
                    } else {
                        data.writeBundle(bundle);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCommand(int command) throws RemoteException {
                // The int is boxed to a non-null Integer, so call takes the int branch.
                call(COMMAND, command, null);
            }

            @Override
            public void onEventMessage(Bundle bundle) throws RemoteException {
                call(EVENT_MESSAGE, null, bundle);
            }
        }
    }
}
