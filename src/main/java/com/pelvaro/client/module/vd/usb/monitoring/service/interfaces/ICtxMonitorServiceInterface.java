/*
 * Carries calls to a USB monitoring service across the Android Binder boundary: clients report
 * window focus, device redirection outcomes and subscriptions, and can ask for the attached
 * devices. A caller gets an implementation through Stub.asInterface, which returns the service
 * object itself when it lives in the same process and wraps the remote binder in Proxy otherwise.
 * Each Proxy method writes the interface token and its arguments into a Parcel, sends a fixed
 * transaction code synchronously, and reads back an exception header plus any result.
 * Stub.onTransact reverses this on the service side and calls the abstract methods. _Parcel holds
 * the null-aware encoding both sides share, and Default gives no-op behaviour.
 */
package com.pelvaro.client.module.vd.usb.monitoring.service.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelvaro.client.module.vd.usb.monitoring.service.autousb.ICtxMonitorClientAutoUsbCallbackHandler;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxMonitorUsbDeviceStateChangeInterface;
import com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.client.ICtxRedirectedDeviceStateChangedInterface;

import java.util.List;

public interface ICtxMonitorServiceInterface extends IInterface {
   /**
    * The same string is repeated as literals in the constructor, asInterface, every Proxy token
    * and the enforceInterface check; all of these copies must agree, or lookups fall back to Proxy
    * and calls are rejected.
    */
   String DESCRIPTOR = "com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface";

   void announceWindowFocusGained(String clientId) throws RemoteException;

   void announceWindowFocusLost(String clientId) throws RemoteException;

   /**
    * Sent as code 1. A null list comes back with a length of -1, so callers must handle a null
    * result as well as an empty one.
    */
   List<CtxUsbDevice> getAttachedDevices() throws RemoteException;

   /**
    * Code 10. The device comes back behind a presence marker, so an id the service cannot resolve
    * may arrive as null.
    */
   CtxUsbDevice getDeviceFromMonitorRepo(int deviceId) throws RemoteException;

   void onUsbClientMonitorDestroyed(String clientId) throws RemoteException;

   /**
    * Code 11. On the wire the order is callback binder, then device id, then client id, and
    * onTransact must read them in that order.
    */
   void onUsbDeviceRedirectedAtClient(ICtxRedirectedDeviceStateChangedInterface redirectedCallback, int deviceId, String clientId) throws RemoteException;

   void onUsbDeviceRedirectionCancelled(int deviceId, String clientId) throws RemoteException;

   void onUsbDeviceRedirectionErrorAtClient(int deviceId, String clientId) throws RemoteException;

   void onUsbDeviceRedirectionRejectedAtClient(int deviceId, String clientId) throws RemoteException;

   void onUsbDeviceStoppedFromHostToMonitorService(int deviceId, String clientId) throws RemoteException;

   void publishConnectionOpenFailedOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException;

   void publishDescriptorsParsingFailedOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException;

   void publishDeviceStoppedAtClientToMonitorService(int deviceId, String clientId) throws RemoteException;

   void publishRedirectionConnectingEventExceptFor(String clientId, int deviceId) throws RemoteException;

   /**
    * Code 9. Unlike code 11, the client id comes before the device id after the callback binder.
    */
   void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(ICtxRedirectedDeviceStateChangedInterface redirectedCallback, String clientId, int deviceId) throws RemoteException;

   void publishUsbVirtualDriverNullOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException;

   void registerForUSBMonitoringEvents(ICtxMonitorUsbDeviceStateChangeInterface stateCallback, String clientId) throws RemoteException;

   /**
    * Code 17. The client id is written before the handler binder, the reverse of
    * registerForUSBMonitoringEvents (code 2).
    */
   void subscribeToAutoUsb(String clientId, ICtxMonitorClientAutoUsbCallbackHandler autoUsbHandler) throws RemoteException;

   void unRegisterForUSBMonitoringEvents(String clientId) throws RemoteException;

   /**
    * Service-side base: a concrete service extends it, implements the interface methods, and
    * returns it when bound, so that incoming transactions reach onTransact.
    */
   public abstract class Stub extends Binder implements ICtxMonitorServiceInterface {
      public Stub() {
         // Registering this object under the descriptor lets queryLocalInterface find it. This is
         // what lets asInterface skip marshalling for callers in the same process, so the literal
         // must match the one looked up in asInterface.
         this.attachInterface(this, "com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
      }

      /**
       * Returns null for a null binder. Otherwise it prefers the local object and falls back to a
       * Proxy, so callers get the same interface either way.
       */
      public static ICtxMonitorServiceInterface asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
            // If an object is registered locally under this descriptor but does not implement this
            // interface, the instanceof check fails and the binder is treated as remote.
            return localInterface != null && localInterface instanceof ICtxMonitorServiceInterface ? (ICtxMonitorServiceInterface)localInterface : new ICtxMonitorServiceInterface.Stub.Proxy(binder);
         }
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Codes 1 to 16777215 are the range IBinder reserves for interface calls
         // (FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION). Only these carry a token to verify;
         // system codes such as the descriptor query below arrive without one. enforceInterface
         // throws if the token differs, so a parcel meant for another interface is never misread.
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
         }

         CtxUsbDevice device;
         ICtxRedirectedDeviceStateChangedInterface redirectedCallback;
         String clientId;
         int deviceId;
         switch(code) {
         // interface descriptor query
         case 1598968902:
            // The reply is only the descriptor string, with no exception header, which is what
            // Binder expects for this system query.
            reply.writeString("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
            return true;
         default:
            switch(code) {
            case 1:
               // Example of the reply layout for two devices where the second is null: the
               // exception header, then 2, then 1 followed by the first device's fields, then 0.
               List<CtxUsbDevice> devices = this.getAttachedDevices();
               reply.writeNoException();
               // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, telling each device's
               // writeToParcel that it is writing a return value.
               ICtxMonitorServiceInterface._Parcel.writeParcelableList(reply, devices, 1);
               return true;
            case 2:
               // The callback arrives as a raw binder and is turned into a typed interface by that
               // interface's own Stub.asInterface before being handed to the implementation.
               ICtxMonitorUsbDeviceStateChangeInterface stateCallback = ICtxMonitorUsbDeviceStateChangeInterface.Stub.asInterface(data.readStrongBinder());
               clientId = data.readString();
               this.registerForUSBMonitoringEvents(stateCallback, clientId);
               reply.writeNoException();
               return true;
            case 3:
               clientId = data.readString();
               this.unRegisterForUSBMonitoringEvents(clientId);
               reply.writeNoException();
               return true;
            case 4:
               clientId = data.readString();
               deviceId = data.readInt();
               this.publishRedirectionConnectingEventExceptFor(clientId, deviceId);
               reply.writeNoException();
               return true;
            case 5:
               deviceId = data.readInt();
               clientId = data.readString();
               this.onUsbDeviceRedirectionCancelled(deviceId, clientId);
               reply.writeNoException();
               return true;
            case 6:
               clientId = data.readString();
               deviceId = data.readInt();
               this.publishConnectionOpenFailedOnRedirectionToMonitorService(clientId, deviceId);
               reply.writeNoException();
               return true;
            case 7:
               clientId = data.readString();
               deviceId = data.readInt();
               this.publishUsbVirtualDriverNullOnRedirectionToMonitorService(clientId, deviceId);
               reply.writeNoException();
               return true;
            case 8:
               clientId = data.readString();
               deviceId = data.readInt();
               this.publishDescriptorsParsingFailedOnRedirectionToMonitorService(clientId, deviceId);
               reply.writeNoException();
               return true;
            case 9:
               redirectedCallback = ICtxRedirectedDeviceStateChangedInterface.Stub.asInterface(data.readStrongBinder());
               clientId = data.readString();
               deviceId = data.readInt();
               this.publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(redirectedCallback, clientId, deviceId);
               reply.writeNoException();
               return true;
            case 10:
               // The id is read inline and passed straight through. Whatever the service returns,
               // including null, is written with a presence marker so the Proxy can tell the two
               // cases apart.
               device = this.getDeviceFromMonitorRepo(data.readInt());
               reply.writeNoException();
               ICtxMonitorServiceInterface._Parcel.writeNullableParcelable(reply, device, 1);
               return true;
            case 11:
               redirectedCallback = ICtxRedirectedDeviceStateChangedInterface.Stub.asInterface(data.readStrongBinder());
               deviceId = data.readInt();
               clientId = data.readString();
               this.onUsbDeviceRedirectedAtClient(redirectedCallback, deviceId, clientId);
               reply.writeNoException();
               return true;
            case 12:
               deviceId = data.readInt();
               clientId = data.readString();
               this.onUsbDeviceRedirectionErrorAtClient(deviceId, clientId);
               reply.writeNoException();
               return true;
            case 13:
               deviceId = data.readInt();
               clientId = data.readString();
               this.onUsbDeviceRedirectionRejectedAtClient(deviceId, clientId);
               reply.writeNoException();
               return true;
            case 14:
               deviceId = data.readInt();
               clientId = data.readString();
               this.publishDeviceStoppedAtClientToMonitorService(deviceId, clientId);
               reply.writeNoException();
               return true;
            case 15:
               deviceId = data.readInt();
               clientId = data.readString();
               this.onUsbDeviceStoppedFromHostToMonitorService(deviceId, clientId);
               reply.writeNoException();
               return true;
            case 16:
               clientId = data.readString();
               this.onUsbClientMonitorDestroyed(clientId);
               reply.writeNoException();
               return true;
            case 17:
               clientId = data.readString();
               // For this code the string comes before the binder; reading them the other way
               // round would misparse the request.
               ICtxMonitorClientAutoUsbCallbackHandler autoUsbHandler = ICtxMonitorClientAutoUsbCallbackHandler.Stub.asInterface(data.readStrongBinder());
               this.subscribeToAutoUsb(clientId, autoUsbHandler);
               reply.writeNoException();
               return true;
            case 18:
               clientId = data.readString();
               this.announceWindowFocusGained(clientId);
               reply.writeNoException();
               return true;
            case 19:
               clientId = data.readString();
               this.announceWindowFocusLost(clientId);
               reply.writeNoException();
               return true;
            default:
               // Unknown codes go to Binder's own handling, which covers its built-in transactions
               // and reports the rest as not handled.
               return super.onTransact(code, data, reply, flags);
            }
         }
      }

      private static class Proxy implements ICtxMonitorServiceInterface {
         /**
          * The binder this proxy forwards to. asBinder returns it, so the proxy can be passed on
          * or compared by binder identity.
          */
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public void announceWindowFocusGained(String clientId) throws RemoteException {
            // Parcels come from a shared pool and go back in the finally block, so each one is
            // recycled even when transact or readException throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               // Transaction code 18 must match case 18 in onTransact. Renumbering a method on
               // only one side would send calls to the wrong handler.
               this.mRemote.transact(18, data, reply, 0);
               // Rethrows an exception the service side wrote in place of writeNoException, and
               // consumes the header so any result that follows can be read.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void announceWindowFocusLost(String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               this.mRemote.transact(19, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public IBinder asBinder() {
            return this.mRemote;
         }

         @Override
         public List<CtxUsbDevice> getAttachedDevices() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               // Only the token is sent; this code takes no arguments.
               this.mRemote.transact(1, data, reply, 0);
               reply.readException();
               // createTypedArrayList reads the count written by writeTypedList and returns null
               // for -1. It reads each element's 0/1 marker before building the element from the
               // CREATOR, so it mirrors _Parcel's encoding exactly.
               List<CtxUsbDevice> devices = reply.createTypedArrayList(CtxUsbDevice.CREATOR);
               return devices;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public CtxUsbDevice getDeviceFromMonitorRepo(int deviceId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            CtxUsbDevice device;
            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeInt(deviceId);
               this.mRemote.transact(10, data, reply, 0);
               reply.readException();
               // The device must be read before the finally block recycles reply. It is held in a
               // local and returned only after cleanup.
               device = (CtxUsbDevice)ICtxMonitorServiceInterface._Parcel.readNullableParcelable(reply, CtxUsbDevice.CREATOR);
            } finally {
               reply.recycle();
               data.recycle();
            }

            return device;
         }

         /**
          * Not part of the interface; it returns the same descriptor string that is written as the
          * token.
          */
         public String getInterfaceDescriptor() {
            return "com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface";
         }

         @Override
         public void onUsbClientMonitorDestroyed(String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               this.mRemote.transact(16, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void onUsbDeviceRedirectedAtClient(ICtxRedirectedDeviceStateChangedInterface redirectedCallback, int deviceId, String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               // writeStrongInterface writes the callback's binder, or a null binder when the
               // callback is null, so the service gets a live reference it can call back through.
               data.writeStrongInterface(redirectedCallback);
               data.writeInt(deviceId);
               data.writeString(clientId);
               this.mRemote.transact(11, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void onUsbDeviceRedirectionCancelled(int deviceId, String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeInt(deviceId);
               data.writeString(clientId);
               this.mRemote.transact(5, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void onUsbDeviceRedirectionErrorAtClient(int deviceId, String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeInt(deviceId);
               data.writeString(clientId);
               this.mRemote.transact(12, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void onUsbDeviceRedirectionRejectedAtClient(int deviceId, String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeInt(deviceId);
               data.writeString(clientId);
               this.mRemote.transact(13, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void onUsbDeviceStoppedFromHostToMonitorService(int deviceId, String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeInt(deviceId);
               data.writeString(clientId);
               this.mRemote.transact(15, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void publishConnectionOpenFailedOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               data.writeInt(deviceId);
               this.mRemote.transact(6, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void publishDescriptorsParsingFailedOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               data.writeInt(deviceId);
               this.mRemote.transact(8, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void publishDeviceStoppedAtClientToMonitorService(int deviceId, String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeInt(deviceId);
               data.writeString(clientId);
               this.mRemote.transact(14, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void publishRedirectionConnectingEventExceptFor(String clientId, int deviceId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               data.writeInt(deviceId);
               this.mRemote.transact(4, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(ICtxRedirectedDeviceStateChangedInterface redirectedCallback, String clientId, int deviceId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeStrongInterface(redirectedCallback);
               data.writeString(clientId);
               data.writeInt(deviceId);
               this.mRemote.transact(9, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void publishUsbVirtualDriverNullOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               data.writeInt(deviceId);
               this.mRemote.transact(7, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void registerForUSBMonitoringEvents(ICtxMonitorUsbDeviceStateChangeInterface stateCallback, String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeStrongInterface(stateCallback);
               data.writeString(clientId);
               this.mRemote.transact(2, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void subscribeToAutoUsb(String clientId, ICtxMonitorClientAutoUsbCallbackHandler autoUsbHandler) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               // The order is string then binder, and case 17 reads them in the same order.
               data.writeStrongInterface(autoUsbHandler);
               this.mRemote.transact(17, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void unRegisterForUSBMonitoringEvents(String clientId) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.pelvaro.client.module.vd.usb.monitoring.service.interfaces.ICtxMonitorServiceInterface");
               data.writeString(clientId);
               this.mRemote.transact(3, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }
      }
   }

   /**
    * Null-aware encoding shared by both sides: each object gets a leading int marker and each list
    * a leading count, so null and empty values survive the round trip.
    */
   public static class _Parcel {
      /**
       * Reads the marker written by writeTypedObject. Any nonzero value means an object follows,
       * which the creator rebuilds; zero yields null and consumes no more data.
       */
      private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
         return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
      }

      /**
       * A null list is written as -1 and an empty list as 0, so the reader can tell them apart.
       * Each element then carries its own marker, so null entries are allowed.
       */
      private static <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> list, int flags) {
         if (list == null) {
            parcel.writeInt(-1);
         } else {
            int size = list.size();
            parcel.writeInt(size);

            for(int index = 0; index < size; ++index) {
               writeTypedObject(parcel, list.get(index), flags);
            }
         }

      }

      /**
       * Writes 1 followed by the object's fields, or only 0 for null. The flags are passed to
       * writeToParcel unchanged.
       */
      private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
         if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }

      /**
       * These raw-typed wrappers let call sites pass CtxUsbDevice.CREATOR and plain lists without
       * generic bounds; the caller casts the result.
       */
      static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
         return readTypedObject(parcel, creator);
      }

      static void writeParcelableList(Parcel parcel, List list, int flags) {
         writeTypedList(parcel, list, flags);
      }

      static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
         writeTypedObject(parcel, parcelable, flags);
      }
   }

   /**
    * Implementation in which every call does nothing: void methods return at once and the query
    * methods return null, so code that uses it must cope with null results.
    */
   public static class Default implements ICtxMonitorServiceInterface {
      @Override
      public void announceWindowFocusGained(String clientId) throws RemoteException {
      }

      @Override
      public void announceWindowFocusLost(String clientId) throws RemoteException {
      }

      @Override
      public IBinder asBinder() {
         // No binder stands behind this object, so it cannot be sent across processes.
         return null;
      }

      @Override
      public List<CtxUsbDevice> getAttachedDevices() throws RemoteException {
         return null;
      }

      @Override
      public CtxUsbDevice getDeviceFromMonitorRepo(int deviceId) throws RemoteException {
         return null;
      }

      @Override
      public void onUsbClientMonitorDestroyed(String clientId) throws RemoteException {
      }

      @Override
      public void onUsbDeviceRedirectedAtClient(ICtxRedirectedDeviceStateChangedInterface redirectedCallback, int deviceId, String clientId) throws RemoteException {
      }

      @Override
      public void onUsbDeviceRedirectionCancelled(int deviceId, String clientId) throws RemoteException {
      }

      @Override
      public void onUsbDeviceRedirectionErrorAtClient(int deviceId, String clientId) throws RemoteException {
      }

      @Override
      public void onUsbDeviceRedirectionRejectedAtClient(int deviceId, String clientId) throws RemoteException {
      }

      @Override
      public void onUsbDeviceStoppedFromHostToMonitorService(int deviceId, String clientId) throws RemoteException {
      }

      @Override
      public void publishConnectionOpenFailedOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException {
      }

      @Override
      public void publishDescriptorsParsingFailedOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException {
      }

      @Override
      public void publishDeviceStoppedAtClientToMonitorService(int deviceId, String clientId) throws RemoteException {
      }

      @Override
      public void publishRedirectionConnectingEventExceptFor(String clientId, int deviceId) throws RemoteException {
      }

      @Override
      public void publishUsbDeviceAnnouncedInSessionToMonitorServiceExceptFor(ICtxRedirectedDeviceStateChangedInterface redirectedCallback, String clientId, int deviceId) throws RemoteException {
      }

      @Override
      public void publishUsbVirtualDriverNullOnRedirectionToMonitorService(String clientId, int deviceId) throws RemoteException {
      }

      @Override
      public void registerForUSBMonitoringEvents(ICtxMonitorUsbDeviceStateChangeInterface stateCallback, String clientId) throws RemoteException {
      }

      @Override
      public void subscribeToAutoUsb(String clientId, ICtxMonitorClientAutoUsbCallbackHandler autoUsbHandler) throws RemoteException {
      }

      @Override
      public void unRegisterForUSBMonitoringEvents(String clientId) throws RemoteException {
      }
   }
}
