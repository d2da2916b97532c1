/*
 * Defines a binder interface for asking a session process about its session, with one call that
 * ends the session and eight boolean queries. Stub is the receiving side: onTransact checks the
 * interface token, dispatches by transaction code and writes each answer as an int. Proxy is the
 * calling side: each method sends its code through call and reads the int back. Both sides must
 * agree on the codes, with TERMINATE at FIRST_CALL_TRANSACTION and then one code for each method
 * in declaration order, up to LAST.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The session process's SessionManagerService, as a launching process sees it: what runs there
 * and whether a new launch may share it.
 */
public interface HubStore extends IInterface {
    void terminateSession() throws RemoteException;

    boolean hasSessionWithKey(String sessionKey) throws RemoteException;

    boolean isSessionSharingAppMultiWindowActive() throws RemoteException;

    boolean isSessionActive() throws RemoteException;

    boolean isSessionVisible() throws RemoteException;

    boolean isSessionFocused() throws RemoteException;

    boolean isDexSession() throws RemoteException;

    boolean isFloatingWindowSession() throws RemoteException;

    boolean isShortcutSession() throws RemoteException;

    abstract class Stub extends Binder implements HubStore {
        private static final String DESCRIPTOR = "ipc.HubStore";
        static final int TERMINATE = FIRST_CALL_TRANSACTION;
        static final int HAS_SESSION_WITH_KEY = FIRST_CALL_TRANSACTION + 1;
        /**
         * LAST is the ninth code, the one for isShortcutSession, and onTransact hands any code
         * above it to Binder.
         */
        static final int LAST = FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process, so calls skip
         * parceling, and otherwise wraps the binder in a Proxy; a null binder gives null.
         */
        public static HubStore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof HubStore ? (HubStore) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Offset 1 is hasSessionWithKey, which reads its key from the parcel, and offsets 2 to 7
         * follow declaration order. The default takes offset 8, isShortcutSession, because
         * onTransact only calls this for codes from HAS_SESSION_WITH_KEY to LAST.
         */
        private boolean query(int code, Parcel data) throws RemoteException {
            switch (code - FIRST_CALL_TRANSACTION) {
                case 1: return hasSessionWithKey(data.readString());
                case 2: return isSessionSharingAppMultiWindowActive();
                case 3: return isSessionActive();
                case 4: return isSessionVisible();
                case 5: return isSessionFocused();
                case 6: return isDexSession();
                case 7: return isFloatingWindowSession();
                default: return isShortcutSession();
            }
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Apart from the interface query handled above, codes outside the range fall to
            // Binder's own handling.
            if (code < TERMINATE || code > LAST) {
                return super.onTransact(code, data, reply, flags);
            }
            // The caller's token must match DESCRIPTOR, which Proxy.call writes first in every
            // request.
            data.enforceInterface(DESCRIPTOR);
            if (code == TERMINATE) {
                terminateSession();
                reply.writeNoException();
            } else {
                // The result goes out as 1 or 0 after the no-exception header, the order in which
                // Proxy.call reads it back with readException and then readInt.
                boolean result = query(code, data);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
            }
            return true;
        }

        private static class Proxy implements HubStore {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token, and then the key only for HAS_SESSION_WITH_KEY, so the parcel
             * matches what query reads; for every other code the key argument is ignored.
             */
            private boolean call(int code, String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == HAS_SESSION_WITH_KEY) {
                        data.writeString(key);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    // The TERMINATE reply carries no int, so the read is skipped and false is
                    // returned; for the queries any nonzero int means true.
                    return code != TERMINATE && reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void terminateSession() throws RemoteException {
                call(TERMINATE, null);
            }

            @Override
            public boolean hasSessionWithKey(String sessionKey) throws RemoteException {
                return call(HAS_SESSION_WITH_KEY, sessionKey);
            }

            @Override
            public boolean isSessionSharingAppMultiWindowActive() throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 2, null);
            }

            @Override
            public boolean isSessionActive() throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 3, null);
            }

            @Override
            public boolean isSessionVisible() throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 4, null);
            }

            @Override
            public boolean isSessionFocused() throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 5, null);
            }

            @Override
            public boolean isDexSession() throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 6, null);
            }

            @Override
            public boolean isFloatingWindowSession() throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 7, null);
            }

            @Override
            public boolean isShortcutSession() throws RemoteException {
                return call(LAST, null);
            }
        }
    }
}
