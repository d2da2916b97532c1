/*
 * Declares a Binder IPC contract for a set of PC/SC-style SCard calls, together with both ends of
 * the transport and a do-nothing default. A client calls Stub.asInterface on an IBinder and gets
 * either the service object itself (same process) or a Proxy that turns each call into a Parcel,
 * sends it under a numbered transaction, then reads back an int result and any output holders. On
 * the service side Stub.onTransact checks the interface token, reads the fields in the same order
 * the Proxy wrote them, calls the concrete implementation and writes the result followed by the
 * holders. _Parcel gives nullable Parcelables a leading 0/1 presence flag, and both sides rely on
 * it matching exactly.
 */
package com.galrinex.android.pcsc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_IO_REQUEST;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;

/**
 * Every SCard method returns the service's int status code and passes handles and contexts as
 * plain ints; LPDWORD, BYTE_ARRAY and SCARD_IO_REQUEST arguments act as holders that the Proxy
 * overwrites in place from the reply, so callers must pass non-null holders whenever the service
 * may send a value back.
 */
public interface IRemotePcscServiceDirectPcsc extends IInterface {
    /**
     * Written as the interface token at the head of every Proxy request and checked by
     * Stub.onTransact, and also returned for INTERFACE_TRANSACTION; client and service must carry
     * the identical string or every call is rejected.
     */
    String DESCRIPTOR = "com.galrinex.android.pcsc.IRemotePcscServiceDirectPcsc";

    int SCardBeginTransaction(int hCard) throws RemoteException;

    int SCardCancel(int hContext) throws RemoteException;

    /**
     * hCard and activeProtocol are output-only: the Proxy sends neither, the Stub creates fresh
     * LPDWORD objects for the implementation to fill, and the reply copies their contents into the
     * caller's objects.
     */
    int SCardConnect(int hContext, String reader, int shareMode, int protocols, LPDWORD hCard, LPDWORD activeProtocol) throws RemoteException;

    int SCardControl(int hCard, int controlCode, BYTE_ARRAY inBuffer, BYTE_ARRAY outBuffer) throws RemoteException;

    int SCardDisconnect(int hCard, int disposition) throws RemoteException;

    int SCardEndTransaction(int hCard, int disposition) throws RemoteException;

    int SCardEstablishContext(int scope, LPDWORD context) throws RemoteException;

    int SCardFreeMemory(int hContext, int pvMem) throws RemoteException;

    int SCardGetAttrib(int hCard, int attrId, BYTE_ARRAY attrib, LPDWORD attribLen) throws RemoteException;

    /**
     * readerStates is both sent and received; after the call the array's slots hold new objects
     * built from the reply rather than the originals updated in place, so references taken to
     * elements beforehand keep the old values.
     */
    int SCardGetStatusChange(int context, int timeout, SCARD_READERSTATE[] readerStates) throws RemoteException;

    int SCardIsValidContext(int hContext) throws RemoteException;

    int SCardListReaderGroups(int hContext, BYTE_ARRAY readerGroups, LPDWORD readerGroupsLen) throws RemoteException;

    int SCardListReaders(int hContext, BYTE_ARRAY readers, LPDWORD readersLen) throws RemoteException;

    int SCardReconnect(int hCard, int shareMode, int protocols, int initialization, LPDWORD activeProtocol) throws RemoteException;

    int SCardReleaseContext(int hContext) throws RemoteException;

    /**
     * attrib is input-only here, unlike SCardGetAttrib, so only the int status comes back.
     */
    int SCardSetAttrib(int hCard, int attrId, byte[] attrib) throws RemoteException;

    int SCardStatus(int hCard, BYTE_ARRAY readerName, LPDWORD readerNameLen, LPDWORD dwState, LPDWORD dwProtocol, BYTE_ARRAY atr, LPDWORD atrLen) throws RemoteException;

    /**
     * sendBuffer travels one way as a raw byte array; recvBuffer is sent and then refilled from
     * the reply, so its prior contents also reach the service.
     */
    int SCardTransmit(int hCard, byte[] sendBuffer, BYTE_ARRAY recvBuffer) throws RemoteException;

    int SCardTransmitEx(int hCard, SCARD_IO_REQUEST sendPci, byte[] sendBuffer, SCARD_IO_REQUEST recvPci, BYTE_ARRAY recvBuffer) throws RemoteException;

    /**
     * The callback is passed as a binder; the service side receives an interface object built with
     * the callback's own Stub.asInterface, which is a proxy when the two sides run in different
     * processes.
     */
    void registerServiceCallback(IRemotePcscClientDirectPcscCallback callback) throws RemoteException;

    void unregisterServiceCallback(IRemotePcscClientDirectPcscCallback callback) throws RemoteException;

    /**
     * Every SCard method returns 0 without touching its holders and both callback methods do
     * nothing, so output arguments keep whatever the caller put in them.
     */
    class Default implements IRemotePcscServiceDirectPcsc {
        @Override
        public int SCardEstablishContext(int scope, LPDWORD context) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardReleaseContext(int hContext) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardIsValidContext(int hContext) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardConnect(int hContext, String reader, int shareMode, int protocols, LPDWORD hCard, LPDWORD activeProtocol) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardReconnect(int hCard, int shareMode, int protocols, int initialization, LPDWORD activeProtocol) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardDisconnect(int hCard, int disposition) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardBeginTransaction(int hCard) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardEndTransaction(int hCard, int disposition) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardStatus(int hCard, BYTE_ARRAY readerName, LPDWORD readerNameLen, LPDWORD dwState, LPDWORD dwProtocol, BYTE_ARRAY atr, LPDWORD atrLen) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardGetStatusChange(int context, int timeout, SCARD_READERSTATE[] readerStates) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardControl(int hCard, int controlCode, BYTE_ARRAY inBuffer, BYTE_ARRAY outBuffer) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardTransmit(int hCard, byte[] sendBuffer, BYTE_ARRAY recvBuffer) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardTransmitEx(int hCard, SCARD_IO_REQUEST sendPci, byte[] sendBuffer, SCARD_IO_REQUEST recvPci, BYTE_ARRAY recvBuffer) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardListReaderGroups(int hContext, BYTE_ARRAY readerGroups, LPDWORD readerGroupsLen) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardListReaders(int hContext, BYTE_ARRAY readers, LPDWORD readersLen) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardFreeMemory(int hContext, int pvMem) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardCancel(int hContext) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardGetAttrib(int hCard, int attrId, BYTE_ARRAY attrib, LPDWORD attribLen) throws RemoteException {
            return 0;
        }

        @Override
        public int SCardSetAttrib(int hCard, int attrId, byte[] attrib) throws RemoteException {
            return 0;
        }

        @Override
        public void registerServiceCallback(IRemotePcscClientDirectPcscCallback callback) throws RemoteException {
        }

        @Override
        public void unregisterServiceCallback(IRemotePcscClientDirectPcscCallback callback) throws RemoteException {
        }

        /**
         * No binder backs this object, so it cannot be handed to another process or passed through
         * a Parcel.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Service-side base: a concrete service extends it and implements the SCard methods, and
     * Binder delivers incoming calls to onTransact, which unpacks them and calls those methods on
     * this object.
     */
    abstract class Stub extends Binder implements IRemotePcscServiceDirectPcsc {
        /**
         * Transaction codes shared by Proxy and onTransact; each code selects one method, and the
         * two sides must agree on every value or a request runs the wrong method and misreads its
         * arguments.
         */
        static final int TRANSACTION_SCardBeginTransaction = 7;
        static final int TRANSACTION_SCardCancel = 17;
        static final int TRANSACTION_SCardConnect = 4;
        static final int TRANSACTION_SCardControl = 11;
        static final int TRANSACTION_SCardDisconnect = 6;
        static final int TRANSACTION_SCardEndTransaction = 8;
        static final int TRANSACTION_SCardEstablishContext = 1;
        static final int TRANSACTION_SCardFreeMemory = 16;
        static final int TRANSACTION_SCardGetAttrib = 18;
        static final int TRANSACTION_SCardGetStatusChange = 10;
        static final int TRANSACTION_SCardIsValidContext = 3;
        static final int TRANSACTION_SCardListReaderGroups = 14;
        static final int TRANSACTION_SCardListReaders = 15;
        static final int TRANSACTION_SCardReconnect = 5;
        static final int TRANSACTION_SCardReleaseContext = 2;
        static final int TRANSACTION_SCardSetAttrib = 19;
        static final int TRANSACTION_SCardStatus = 9;
        static final int TRANSACTION_SCardTransmit = 12;
        static final int TRANSACTION_SCardTransmitEx = 13;
        static final int TRANSACTION_registerServiceCallback = 20;
        static final int TRANSACTION_unregisterServiceCallback = 21;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * return it directly to callers in the same process instead of wrapping it in a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        private static class Proxy implements IRemotePcscServiceDirectPcsc {
            /**
             * The remote binder every call is sent through; it is also what asBinder hands out so
             * the Proxy can itself be parceled.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Only scope is sent; the new context comes back as a presence flag plus LPDWORD
             * contents that are read into the caller's context object.
             */
            @Override
            public int SCardEstablishContext(int scope, LPDWORD context) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(scope);
                    // Flags 0 makes this a synchronous call: the thread blocks until the service
                    // has written the whole reply.
                    mRemote.transact(TRANSACTION_SCardEstablishContext, _data, _reply, 0);
                    // Rethrows here any exception the service reported through the reply header,
                    // before any result field is read, so a service-side failure surfaces as an
                    // exception rather than a bogus status.
                    _reply.readException();
                    result = _reply.readInt();
                    // Mirrors _Parcel.writeTypedObject on the service side: a 0 means the service
                    // sent no context and the caller's object is left unchanged, a nonzero flag
                    // means the LPDWORD fields follow.
                    if (_reply.readInt() != 0) {
                        context.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Status-only call: one int goes out and one int comes back, with no holders in the
             * reply.
             */
            @Override
            public int SCardReleaseContext(int hContext) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hContext);
                    mRemote.transact(TRANSACTION_SCardReleaseContext, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int SCardIsValidContext(int hContext) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hContext);
                    mRemote.transact(TRANSACTION_SCardIsValidContext, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The reply carries two optional holders in the order hCard then activeProtocol;
             * reading them in a different order would pour the protocol value into the handle.
             */
            @Override
            public int SCardConnect(int hContext, String reader, int shareMode, int protocols, LPDWORD hCard, LPDWORD activeProtocol) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hContext);
                    // The reader name is written as a Parcel string, so a null reader reaches the
                    // service as null rather than as an empty name.
                    _data.writeString(reader);
                    _data.writeInt(shareMode);
                    _data.writeInt(protocols);
                    mRemote.transact(TRANSACTION_SCardConnect, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        hCard.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        activeProtocol.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Only activeProtocol is returned; the handle passed in is sent by value and the
             * caller's int is never changed.
             */
            @Override
            public int SCardReconnect(int hCard, int shareMode, int protocols, int initialization, LPDWORD activeProtocol) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    _data.writeInt(shareMode);
                    _data.writeInt(protocols);
                    _data.writeInt(initialization);
                    mRemote.transact(TRANSACTION_SCardReconnect, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        activeProtocol.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Disconnect, BeginTransaction and EndTransaction share one shape: a handle plus at
             * most one int disposition out, a single int status back.
             */
            @Override
            public int SCardDisconnect(int hCard, int disposition) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    _data.writeInt(disposition);
                    mRemote.transact(TRANSACTION_SCardDisconnect, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int SCardBeginTransaction(int hCard) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    mRemote.transact(TRANSACTION_SCardBeginTransaction, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int SCardEndTransaction(int hCard, int disposition) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    _data.writeInt(disposition);
                    mRemote.transact(TRANSACTION_SCardEndTransaction, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * All six holders are sent so the service sees the caller's buffers and lengths, then
             * all six come back in the same order; a null holder goes out as a lone 0 flag and
             * receives nothing back.
             */
            @Override
            public int SCardStatus(int hCard, BYTE_ARRAY readerName, LPDWORD readerNameLen, LPDWORD dwState, LPDWORD dwProtocol, BYTE_ARRAY atr, LPDWORD atrLen) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    // Each writeTypedObject emits a 0/1 flag first so onTransact can rebuild null
                    // arguments as null instead of reading garbage.
                    _Parcel.writeTypedObject(_data, readerName, 0);
                    _Parcel.writeTypedObject(_data, readerNameLen, 0);
                    _Parcel.writeTypedObject(_data, dwState, 0);
                    _Parcel.writeTypedObject(_data, dwProtocol, 0);
                    _Parcel.writeTypedObject(_data, atr, 0);
                    _Parcel.writeTypedObject(_data, atrLen, 0);
                    mRemote.transact(TRANSACTION_SCardStatus, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    // Each flag is read immediately before its holder's data, because the six
                    // flag+data pairs sit back to back in the reply; one missed flag shifts every
                    // later field.
                    if (_reply.readInt() != 0) {
                        readerName.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        readerNameLen.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        dwState.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        dwProtocol.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        atr.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        atrLen.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The array is written whole and read back into the same array object, so the status
             * results appear in the caller's array after the call returns.
             */
            @Override
            public int SCardGetStatusChange(int context, int timeout, SCARD_READERSTATE[] readerStates) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(context);
                    _data.writeInt(timeout);
                    // writeTypedArray writes the length and then each element behind its own 0/1
                    // flag, using the standard Parcel layout that createTypedArray reads on the
                    // service side.
                    _data.writeTypedArray(readerStates, 0);
                    mRemote.transact(TRANSACTION_SCardGetStatusChange, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // Parcel.readTypedArray requires the reply to hold exactly as many elements as
                    // readerStates; if the service returned an array of another length it throws
                    // instead of resizing.
                    _reply.readTypedArray(readerStates, SCARD_READERSTATE.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Both buffers are in-out: inBuffer is echoed back as well as outBuffer, so whatever
             * the service leaves in inBuffer overwrites the caller's copy.
             */
            @Override
            public int SCardControl(int hCard, int controlCode, BYTE_ARRAY inBuffer, BYTE_ARRAY outBuffer) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    _data.writeInt(controlCode);
                    _Parcel.writeTypedObject(_data, inBuffer, 0);
                    _Parcel.writeTypedObject(_data, outBuffer, 0);
                    mRemote.transact(TRANSACTION_SCardControl, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        inBuffer.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        outBuffer.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the command bytes and the receive holder, then refills only recvBuffer; the
             * send array itself is never updated.
             */
            @Override
            public int SCardTransmit(int hCard, byte[] sendBuffer, BYTE_ARRAY recvBuffer) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    // writeByteArray records a length before the bytes, with a distinct marker for
                    // null, so createByteArray in onTransact gives back null or an array of the
                    // same length.
                    _data.writeByteArray(sendBuffer);
                    _Parcel.writeTypedObject(_data, recvBuffer, 0);
                    mRemote.transact(TRANSACTION_SCardTransmit, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        recvBuffer.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * sendPci and recvPci are sent but only recvPci and recvBuffer are read back, so any
             * change the service makes to sendPci is dropped.
             */
            @Override
            public int SCardTransmitEx(int hCard, SCARD_IO_REQUEST sendPci, byte[] sendBuffer, SCARD_IO_REQUEST recvPci, BYTE_ARRAY recvBuffer) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    _Parcel.writeTypedObject(_data, sendPci, 0);
                    _data.writeByteArray(sendBuffer);
                    _Parcel.writeTypedObject(_data, recvPci, 0);
                    _Parcel.writeTypedObject(_data, recvBuffer, 0);
                    mRemote.transact(TRANSACTION_SCardTransmitEx, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        recvPci.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        recvBuffer.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the caller's buffer and length holder so the service can see how much room the
             * caller offers, then overwrites both from the reply.
             */
            @Override
            public int SCardListReaderGroups(int hContext, BYTE_ARRAY readerGroups, LPDWORD readerGroupsLen) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hContext);
                    _Parcel.writeTypedObject(_data, readerGroups, 0);
                    _Parcel.writeTypedObject(_data, readerGroupsLen, 0);
                    mRemote.transact(TRANSACTION_SCardListReaderGroups, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        readerGroups.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        readerGroupsLen.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same encoding as SCardListReaderGroups: buffer holder then length holder, out and
             * back in that order.
             */
            @Override
            public int SCardListReaders(int hContext, BYTE_ARRAY readers, LPDWORD readersLen) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hContext);
                    _Parcel.writeTypedObject(_data, readers, 0);
                    _Parcel.writeTypedObject(_data, readersLen, 0);
                    mRemote.transact(TRANSACTION_SCardListReaders, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        readers.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        readersLen.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * pvMem is sent as a plain int, so the service receives only the number and nothing
             * else crosses with it.
             */
            @Override
            public int SCardFreeMemory(int hContext, int pvMem) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hContext);
                    _data.writeInt(pvMem);
                    mRemote.transact(TRANSACTION_SCardFreeMemory, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Status-only call with a single context int; the Proxy adds no timeout of its own and
             * waits for the reply like every other call.
             */
            @Override
            public int SCardCancel(int hContext) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hContext);
                    mRemote.transact(TRANSACTION_SCardCancel, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * attrib and attribLen are both sent and then refreshed from the reply, buffer first
             * then length, matching the order onTransact writes them.
             */
            @Override
            public int SCardGetAttrib(int hCard, int attrId, BYTE_ARRAY attrib, LPDWORD attribLen) throws RemoteException {
                int result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    _data.writeInt(attrId);
                    _Parcel.writeTypedObject(_data, attrib, 0);
                    _Parcel.writeTypedObject(_data, attribLen, 0);
                    mRemote.transact(TRANSACTION_SCardGetAttrib, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        attrib.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        attribLen.readFromParcel(_reply);
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The raw attribute bytes are sent one way; nothing but the status comes back.
             */
            @Override
            public int SCardSetAttrib(int hCard, int attrId, byte[] attrib) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(hCard);
                    _data.writeInt(attrId);
                    _data.writeByteArray(attrib);
                    mRemote.transact(TRANSACTION_SCardSetAttrib, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Nothing but the exception header is read back, so success is simply the absence of a
             * thrown exception.
             */
            @Override
            public void registerServiceCallback(IRemotePcscClientDirectPcscCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // writeStrongInterface sends the callback's binder, or a null binder when
                    // callback is null, which the service then receives as a null callback.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_registerServiceCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the callback's binder the same way registerServiceCallback does, so the
             * service can match it against one registered earlier.
             */
            @Override
            public void unregisterServiceCallback(IRemotePcscClientDirectPcscCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_unregisterServiceCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process
         * and implements this interface, and otherwise a new Proxy around the binder.
         */
        public static IRemotePcscServiceDirectPcsc asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the object that the Stub constructor attached under
            // DESCRIPTOR, which only exists for an object in the same process.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against a local object registered under the same
            // descriptor that does not implement this interface; that case falls back to a Proxy
            // too.
            if (iin == null || !(iin instanceof IRemotePcscServiceDirectPcsc)) {
                return new Proxy(obj);
            }
            return (IRemotePcscServiceDirectPcsc) iin;
        }

        /**
         * A Stub is its own binder, so handing it to another process passes this object's
         * identity.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Decodes one request, runs the method and encodes the reply; returning true marks the
         * code as handled, while unknown codes go to Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The range 1 to 16777215 is Binder's block of user transaction codes; only those
            // carry a token, so system codes such as INTERFACE_TRANSACTION skip the check.
            // enforceInterface throws when the caller's token differs from DESCRIPTOR.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Reused across cases for the leading handle or context and for each method's int
            // status.
            int _arg0;
            int _result;
            switch (code) {
                case TRANSACTION_SCardEstablishContext: {
                    _arg0 = data.readInt();
                    // Output-only holders are created here rather than read from data, because the
                    // Proxy sends nothing for them; the implementation fills the fresh object.
                    LPDWORD context = new LPDWORD();
                    _result = SCardEstablishContext(_arg0, context);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as a
                    // return value; the 0/1 presence int written first is what the Proxy reads
                    // before calling readFromParcel.
                    _Parcel.writeTypedObject(reply, context, 1);
                    return true;
                }
                case TRANSACTION_SCardReleaseContext:
                    // The argument comes straight from data with no holder, so the reply is just
                    // the exception header and the status.
                    _result = SCardReleaseContext(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_SCardIsValidContext:
                    _result = SCardIsValidContext(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                // Reads fields in exactly the order the Proxy wrote them: context, reader string,
                // share mode, protocols.
                case TRANSACTION_SCardConnect: {
                    _arg0 = data.readInt();
                    String reader = data.readString();
                    int shareMode = data.readInt();
                    int protocols = data.readInt();
                    LPDWORD hCard = new LPDWORD();
                    LPDWORD activeProtocol = new LPDWORD();
                    _result = SCardConnect(_arg0, reader, shareMode, protocols, hCard, activeProtocol);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    _Parcel.writeTypedObject(reply, hCard, 1);
                    // activeProtocol follows hCard in the reply, the order the Proxy reads them
                    // back.
                    _Parcel.writeTypedObject(reply, activeProtocol, 1);
                    return true;
                }
                case TRANSACTION_SCardReconnect: {
                    _arg0 = data.readInt();
                    int shareMode = data.readInt();
                    int protocols = data.readInt();
                    int initialization = data.readInt();
                    LPDWORD activeProtocol = new LPDWORD();
                    _result = SCardReconnect(_arg0, shareMode, protocols, initialization, activeProtocol);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    _Parcel.writeTypedObject(reply, activeProtocol, 1);
                    return true;
                }
                case TRANSACTION_SCardDisconnect:
                    // Java evaluates arguments left to right, so the first readInt is the handle
                    // and the second the disposition, matching the Proxy's write order.
                    _result = SCardDisconnect(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_SCardBeginTransaction:
                    _result = SCardBeginTransaction(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_SCardEndTransaction:
                    _result = SCardEndTransaction(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                // Unlike the out-only holders above, these are rebuilt from the request and may be
                // null when the caller passed null; the implementation receives them as they are
                // and whatever it leaves is sent back.
                case TRANSACTION_SCardStatus: {
                    _arg0 = data.readInt();
                    BYTE_ARRAY readerName = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    LPDWORD readerNameLen = _Parcel.readTypedObject(data, LPDWORD.CREATOR);
                    LPDWORD dwState = _Parcel.readTypedObject(data, LPDWORD.CREATOR);
                    LPDWORD dwProtocol = _Parcel.readTypedObject(data, LPDWORD.CREATOR);
                    BYTE_ARRAY atr = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    LPDWORD atrLen = _Parcel.readTypedObject(data, LPDWORD.CREATOR);
                    _result = SCardStatus(_arg0, readerName, readerNameLen, dwState, dwProtocol, atr, atrLen);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    _Parcel.writeTypedObject(reply, readerName, 1);
                    _Parcel.writeTypedObject(reply, readerNameLen, 1);
                    _Parcel.writeTypedObject(reply, dwState, 1);
                    _Parcel.writeTypedObject(reply, dwProtocol, 1);
                    _Parcel.writeTypedObject(reply, atr, 1);
                    _Parcel.writeTypedObject(reply, atrLen, 1);
                    return true;
                }
                case TRANSACTION_SCardGetStatusChange: {
                    _arg0 = data.readInt();
                    int timeout = data.readInt();
                    // createTypedArray returns a new array, or null when the Proxy sent a null
                    // array, so the implementation must cope with a null readerStates.
                    SCARD_READERSTATE[] readerStates = data.createTypedArray(SCARD_READERSTATE.CREATOR);
                    _result = SCardGetStatusChange(_arg0, timeout, readerStates);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The same array object, with any changes the implementation made, is written
                    // back for readTypedArray in the Proxy; its length must still match what the
                    // caller sent.
                    reply.writeTypedArray(readerStates, 1);
                    return true;
                }
                case TRANSACTION_SCardControl: {
                    _arg0 = data.readInt();
                    int controlCode = data.readInt();
                    BYTE_ARRAY inBuffer = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    BYTE_ARRAY outBuffer = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    _result = SCardControl(_arg0, controlCode, inBuffer, outBuffer);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    _Parcel.writeTypedObject(reply, inBuffer, 1);
                    _Parcel.writeTypedObject(reply, outBuffer, 1);
                    return true;
                }
                case TRANSACTION_SCardTransmit: {
                    _arg0 = data.readInt();
                    // The send bytes arrive as a new array; recvBuffer is read after them because
                    // the Proxy wrote it second.
                    byte[] sendBuffer = data.createByteArray();
                    BYTE_ARRAY recvBuffer = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    _result = SCardTransmit(_arg0, sendBuffer, recvBuffer);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    _Parcel.writeTypedObject(reply, recvBuffer, 1);
                    return true;
                }
                case TRANSACTION_SCardTransmitEx: {
                    _arg0 = data.readInt();
                    // Read order is sendPci, sendBuffer, recvPci, recvBuffer, interleaving a byte
                    // array between the two request holders exactly as the Proxy wrote them.
                    SCARD_IO_REQUEST sendPci = _Parcel.readTypedObject(data, SCARD_IO_REQUEST.CREATOR);
                    byte[] sendBuffer = data.createByteArray();
                    SCARD_IO_REQUEST recvPci = _Parcel.readTypedObject(data, SCARD_IO_REQUEST.CREATOR);
                    BYTE_ARRAY recvBuffer = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    _result = SCardTransmitEx(_arg0, sendPci, sendBuffer, recvPci, recvBuffer);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // sendPci is not written back, so the reply holds just recvPci and recvBuffer.
                    _Parcel.writeTypedObject(reply, recvPci, 1);
                    _Parcel.writeTypedObject(reply, recvBuffer, 1);
                    return true;
                }
                case TRANSACTION_SCardListReaderGroups: {
                    _arg0 = data.readInt();
                    BYTE_ARRAY readerGroups = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    LPDWORD readerGroupsLen = _Parcel.readTypedObject(data, LPDWORD.CREATOR);
                    _result = SCardListReaderGroups(_arg0, readerGroups, readerGroupsLen);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    _Parcel.writeTypedObject(reply, readerGroups, 1);
                    _Parcel.writeTypedObject(reply, readerGroupsLen, 1);
                    return true;
                }
                case TRANSACTION_SCardListReaders: {
                    _arg0 = data.readInt();
                    BYTE_ARRAY readers = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    LPDWORD readersLen = _Parcel.readTypedObject(data, LPDWORD.CREATOR);
                    _result = SCardListReaders(_arg0, readers, readersLen);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    _Parcel.writeTypedObject(reply, readers, 1);
                    _Parcel.writeTypedObject(reply, readersLen, 1);
                    return true;
                }
                case TRANSACTION_SCardFreeMemory:
                    _result = SCardFreeMemory(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_SCardCancel:
                    _result = SCardCancel(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                // Handle and attribute id are read before the two holders, which are then written
                // back in the same order.
                case TRANSACTION_SCardGetAttrib: {
                    _arg0 = data.readInt();
                    int attrId = data.readInt();
                    BYTE_ARRAY attrib = _Parcel.readTypedObject(data, BYTE_ARRAY.CREATOR);
                    LPDWORD attribLen = _Parcel.readTypedObject(data, LPDWORD.CREATOR);
                    _result = SCardGetAttrib(_arg0, attrId, attrib, attribLen);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    _Parcel.writeTypedObject(reply, attrib, 1);
                    _Parcel.writeTypedObject(reply, attribLen, 1);
                    return true;
                }
                case TRANSACTION_SCardSetAttrib:
                    // Left-to-right evaluation reads the handle, then the attribute id, then the
                    // byte array, matching the Proxy.
                    _result = SCardSetAttrib(data.readInt(), data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_registerServiceCallback:
                    // A null binder gives a null callback here, so the implementation receives
                    // null and must handle it.
                    registerServiceCallback(IRemotePcscClientDirectPcscCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterServiceCallback:
                    unregisterServiceCallback(IRemotePcscClientDirectPcscCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query without calling any method; no token was checked for
                // this code because it lies outside the user range.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's own handling, which reports them as not
                    // handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Nullable-Parcelable encoding shared by Proxy and Stub: an int flag, then the object's own
     * fields only when the flag is 1.
     */
    class _Parcel {
        /**
         * Reads the flag and builds a new object through the creator only when it is nonzero; a 0
         * yields null and consumes exactly one int.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 plus the object's fields, or a single 0 for null; for example a null atr holder
         * adds just one int to the parcel, while a present one adds the flag then whatever its
         * writeToParcel emits.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
