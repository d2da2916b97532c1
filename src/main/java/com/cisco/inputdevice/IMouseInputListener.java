/*
 * Defines a Binder IPC interface with a single one-way call that carries a MotionEvent, possibly
 * null, between processes. Stub is the receiving side: a subclass implements OnMouseEvent, and
 * onTransact unpacks each incoming parcel and calls it. Proxy is the sending side: it writes the
 * interface token, a presence flag and then the event, and fires the transaction without waiting.
 * asInterface returns the local Stub when the binder lives in the same process, and otherwise
 * wraps the binder in a Proxy. Both sides must agree on DESCRIPTOR, on TRANSACTION_OnMouseEvent
 * and on the order of fields in the parcel.
 */
package com.cisco.inputdevice;

public interface IMouseInputListener extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.cisco.inputdevice.IMouseInputListener
    {
        private static final java.lang.String DESCRIPTOR = "com.cisco.inputdevice.IMouseInputListener";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.cisco.inputdevice.IMouseInputListener interface,
         * generating a proxy if needed.
         */
        public static com.cisco.inputdevice.IMouseInputListener asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // queryLocalInterface finds the object attached in the Stub constructor only when the
            // binder is in this process, so in-process callers get the implementation directly and
            // skip parcel marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.cisco.inputdevice.IMouseInputListener))) {
                return ((com.cisco.inputdevice.IMouseInputListener)iin);
            }
            return new com.cisco.inputdevice.IMouseInputListener.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Standard descriptor query, answered with DESCRIPTOR so callers can check which
                // interface the binder implements.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_OnMouseEvent:
                {
                    // Checks the token the Proxy writes first; a parcel sent for another
                    // descriptor throws here, before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    android.view.MotionEvent _arg0;
                    // The leading int mirrors the Proxy: 0 means a null event, and any other value
                    // means a MotionEvent follows. Reading in any other order would misparse the
                    // parcel.
                    if ((0!=data.readInt())) {
                        _arg0 = android.view.MotionEvent.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    // No reply is written because the call is one-way and the Proxy passes no
                    // reply parcel.
                    this.OnMouseEvent(_arg0);
                    return true;
                }
            }
            // Codes this interface does not define fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.cisco.inputdevice.IMouseInputListener
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void OnMouseEvent(android.view.MotionEvent mouseEvent) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((mouseEvent!=null)) {
                        _data.writeInt(1);
                        mouseEvent.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the remote side, so
                    // the reply parcel is null and the remote implementation's result or failure
                    // is never seen here.
                    mRemote.transact(Stub.TRANSACTION_OnMouseEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when writeToParcel
                    // or transact throws.
                    _data.recycle();
                }
            }
        }
        /**
         * The first user-defined code; Stub and Proxy both use this constant, so they always stay
         * in step.
         */
        static final int TRANSACTION_OnMouseEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
    public void OnMouseEvent(android.view.MotionEvent mouseEvent) throws android.os.RemoteException;
}
