/*
 * Defines the one-method binder callback through which the monitor service pushes attach and
 * detach events to a client, with the Stub the client extends and the Proxy the service calls. A
 * call on the Proxy writes the interface token, a presence flag and the event, then transacts code
 * 1 and waits for the reply. The Stub's onTransact reads these back in the same order and calls
 * the client's usbDevicesStateChanged.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;

/**
 * Binder callback through which the monitor service tells a registered client about devices that
 * are attached or detached.
 */
public interface ICtxMonitorUsbDeviceStateChangeInterface extends IInterface
{
    /**
     * This token is written first on every call and checked by enforceInterface, so a parcel meant
     * for another interface is refused.
     */
    String DESCRIPTOR = "com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface";

    void usbDevicesStateChanged(CtxUsbDeviceEventInfo eventInfo) throws RemoteException;

    /**
     * Client side: subclasses implement usbDevicesStateChanged and receive the calls the service makes through Proxy.
     */
    public abstract static class Stub extends Binder implements ICtxMonitorUsbDeviceStateChangeInterface
    {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the Stub itself is returned and calls go straight to it; otherwise
         * every call goes through a Proxy over the binder.
         */
        public static ICtxMonitorUsbDeviceStateChangeInterface asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof ICtxMonitorUsbDeviceStateChangeInterface) {
                return (ICtxMonitorUsbDeviceStateChangeInterface) localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Code 1 is the only method here; any other code goes to Binder's default handling.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The leading int says whether an event follows; 0 delivers null to the client.
            this.usbDevicesStateChanged(data.readInt() != 0 ? CtxUsbDeviceEventInfo.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ICtxMonitorUsbDeviceStateChangeInterface
        {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void usbDevicesStateChanged(CtxUsbDeviceEventInfo eventInfo) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (eventInfo != null) {
                        data.writeInt(1);
                        eventInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags of 0 make the call synchronous, so the service's thread waits for the
                    // client. readException rethrows any exception that the client's side wrote
                    // into the reply.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
