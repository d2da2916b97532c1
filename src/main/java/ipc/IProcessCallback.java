/*
 * Defines the binder interface through which a session process reports to the master: it registers
 * itself with its callback, passes a launch intent, sends events, asks to close, adds a session
 * and changes its container type. ProcessCallbackStub unpacks each transaction and calls the
 * matching method, and its Proxy packs the arguments for each one. The order in which Proxy writes
 * a method's arguments must equal the order in which onTransact reads them. Every call is sent
 * with flags 0, so it returns only after the other side has written its reply header.
 */
package ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The session manager master's side of the link: the calls a session process makes on it.
 */
public interface IProcessCallback extends IInterface {
    void onRegisterProcess(ISessionCallback callback, int processId, int containerType) throws RemoteException;

    void onLaunchIntent(Intent intent) throws RemoteException;

    void onReceiveEvent(int processId, Bundle event) throws RemoteException;

    void onRequestProcessClose(int processId) throws RemoteException;

    void onAddSessionToProcess(int processId, int sessionId) throws RemoteException;

    void onUpdateContainerType(int processId, int containerType) throws RemoteException;

    abstract class ProcessCallbackStub extends Binder implements IProcessCallback {
        private static final String DESCRIPTOR = "ipc.IProcessCallback";
        static final int REGISTER = FIRST_CALL_TRANSACTION;
        static final int LAUNCH = FIRST_CALL_TRANSACTION + 1;
        static final int EVENT = FIRST_CALL_TRANSACTION + 2;
        static final int CLOSE = FIRST_CALL_TRANSACTION + 3;
        static final int ADD_SESSION = FIRST_CALL_TRANSACTION + 4;
        /**
         * The six codes run one after another from REGISTER to CONTAINER_TYPE, which is the range
         * onTransact accepts.
         */
        static final int CONTAINER_TYPE = FIRST_CALL_TRANSACTION + 5;

        public ProcessCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProcessCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IProcessCallback ? (IProcessCallback) local : new Proxy(binder);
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
            // Codes outside the range, other than the interface query above, go to Binder's own
            // handling.
            if (code < REGISTER || code > CONTAINER_TYPE) {
                return super.onTransact(code, data, reply, flags);
            }
            // The sender's token, written by begin, must match DESCRIPTOR before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case REGISTER:
                    // Java evaluates arguments left to right, so the binder is read first, then
                    // processId, then containerType, matching Proxy.onRegisterProcess; asInterface
                    // turns a null binder into a null callback.
                    onRegisterProcess(ISessionCallback.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt());
                    break;
                case LAUNCH:
                    // A leading int flags whether an intent follows: 0 delivers null, and any
                    // other value parses the intent from the rest of the parcel.
                    onLaunchIntent(data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
                    break;
                case EVENT:
                    // The stub's class loader is passed to readBundle for unparceling the bundle's
                    // values.
                    onReceiveEvent(data.readInt(), data.readBundle(ProcessCallbackStub.class.getClassLoader()));
                    break;
                case CLOSE:
                    onRequestProcessClose(data.readInt());
                    break;
                case ADD_SESSION:
                    onAddSessionToProcess(data.readInt(), data.readInt());
                    break;
                // The default branch handles CONTAINER_TYPE, the only code left after the range
                // check.
                default:
                    onUpdateContainerType(data.readInt(), data.readInt());
                    break;
            }
            // This header is written after every handled call, so Proxy.send's readException
            // always finds it.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IProcessCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every request starts with the interface token, which enforceInterface checks on the
             * receiving side.
             */
            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Takes ownership of data: both parcels are recycled in finally, so callers must not
             * use data after this call.
             */
            private void send(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the ints in argument order; sendInts(ADD_SESSION, 5, 9) sends processId 5 and
             * then sessionId 9, which is the order onTransact reads them.
             */
            private void sendInts(int code, int... values) throws RemoteException {
                Parcel data = begin();
                for (int value : values) {
                    data.writeInt(value);
                }
                send(code, data);
            }

            @Override
            public void onRegisterProcess(ISessionCallback callback, int processId, int containerType) throws RemoteException {
                Parcel data = begin();
                // A null callback is sent as a null binder, which the stub's asInterface turns
                // back into null.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                data.writeInt(processId);
                data.writeInt(containerType);
                send(REGISTER, data);
            }

            @Override
            public void onLaunchIntent(Intent intent) throws RemoteException {
                Parcel data = begin();
                // Sends the flag 1 followed by the intent, or the flag 0 alone for null, matching
                // the LAUNCH branch of onTransact.
                if (intent != null) {
                    data.writeInt(1);
                    intent.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(LAUNCH, data);
            }

            @Override
            public void onReceiveEvent(int processId, Bundle event) throws RemoteException {
                Parcel data = begin();
                data.writeInt(processId);
                data.writeBundle(event);
                send(EVENT, data);
            }

            @Override
            public void onRequestProcessClose(int processId) throws RemoteException {
                sendInts(CLOSE, processId);
            }

            @Override
            public void onAddSessionToProcess(int processId, int sessionId) throws RemoteException {
                sendInts(ADD_SESSION, processId, sessionId);
            }

            @Override
            public void onUpdateContainerType(int processId, int containerType) throws RemoteException {
                sendInts(CONTAINER_TYPE, processId, containerType);
            }
        }
    }
}
