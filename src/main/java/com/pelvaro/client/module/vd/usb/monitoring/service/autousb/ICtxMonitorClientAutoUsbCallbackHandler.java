/*
 * Defines a Binder interface through which the monitoring service asks a client to start automatic
 * redirection for a list of USB devices. Stub is the receiving side: it unmarshals the list, calls
 * the implementation and writes the list back into the reply. Proxy is the calling side: it
 * marshals the list, makes a blocking call and reads the returned list back into the caller's own
 * list object. The call therefore behaves as in-out, and changes made by the receiver reach the
 * caller. _Parcel writes lists in the same layout that Parcel.createTypedArrayList and
 * readTypedList read.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.autousb;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;

import java.util.ArrayList;
import java.util.List;

public interface ICtxMonitorClientAutoUsbCallbackHandler extends IInterface
{
    String DESCRIPTOR = "com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler";

    void tryStartAutoRedirectionFor(List<CtxUsbDevice> devices) throws RemoteException;
    
    /**
     * No-op implementation whose asBinder returns null, so it cannot be passed across processes.
     */
    public class Default implements ICtxMonitorClientAutoUsbCallbackHandler
    {
        @Override
        public void tryStartAutoRedirectionFor(final List<CtxUsbDevice> list) throws RemoteException {
        }
        
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    
    public abstract static class Stub extends Binder implements ICtxMonitorClientAutoUsbCallbackHandler
    {
        /**
         * Registers this object under the descriptor so queryLocalInterface finds it for callers
         * in the same process.
         */
        public Stub() {
            this.attachInterface((IInterface)this, "com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler");
        }
        
        /**
         * Returns the local object when the binder lives in this process, which avoids
         * marshalling, and otherwise wraps the binder in a Proxy; a null binder gives null.
         */
        public static ICtxMonitorClientAutoUsbCallbackHandler asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface localInterface = binder.queryLocalInterface("com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler");
            if (localInterface != null && localInterface instanceof ICtxMonitorClientAutoUsbCallbackHandler) {
                return (ICtxMonitorClientAutoUsbCallbackHandler)localInterface;
            }
            return new Proxy(binder);
        }
        
        @Override
        public IBinder asBinder() {
            return (IBinder)this;
        }
        
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Only the application call range, FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION,
            // carries an interface token to check; system transactions do not.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler");
            }
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                // Binder's INTERFACE_TRANSACTION query, answered with the descriptor.
                case 1598968902: {
                    reply.writeString("com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler");
                    return true;
                }
                case 1: {
                    final ArrayList typedArrayList = data.createTypedArrayList(CtxUsbDevice.CREATOR);
                    this.tryStartAutoRedirectionFor(typedArrayList);
                    reply.writeNoException();
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE and marks these objects as a
                    // returned value.
                    _Parcel.writeTypedListToParcel(reply, typedArrayList, 1);
                    return true;
                }
            }
        }
        
        private static class Proxy implements ICtxMonitorClientAutoUsbCallbackHandler
        {
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            public String getInterfaceDescriptor() {
                return "com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler";
            }
            
            @Override
            public void tryStartAutoRedirectionFor(final List<CtxUsbDevice> list) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler");
                    _Parcel.writeTypedListToParcel(data, list, 0);
                    // Flags 0 make this a synchronous call, so the caller blocks until the
                    // receiver returns.
                    this.mRemote.transact(1, data, reply, 0);
                    // Rethrows on this side any exception the receiver wrote into the reply.
                    reply.readException();
                    // Replaces the contents of the caller's list with the devices sent back.
                    reply.readTypedList(list, CtxUsbDevice.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    
    static class _Parcel
    {
        static void writeTypedListToParcel(final Parcel parcel, final List list, final int flags) {
            writeTypedList(parcel, list, flags);
        }

        /**
         * Layout: -1 for a null list, otherwise the size followed by each element. A two-item list
         * with one null element becomes 2, 1, device data, 0.
         */
        private static <T extends Parcelable> void writeTypedList(final Parcel parcel, final List<T> list, final int flags) {
            if (list == null) {
                parcel.writeInt(-1);
            }
            else {
                final int size = list.size();
                parcel.writeInt(size);
                for (int i = 0; i < size; ++i) {
                    writeTypedObject(parcel, list.get(i), flags);
                }
            }
        }
        
        /**
         * A leading 1 marks a present object and 0 marks null, which is the marker
         * createTypedArrayList checks per element.
         */
        private static <T extends Parcelable> void writeTypedObject(final Parcel parcel, final T parcelable, final int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            }
            else {
                parcel.writeInt(0);
            }
        }
        
        private static <T> T readTypedObject(final Parcel parcel, final Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
