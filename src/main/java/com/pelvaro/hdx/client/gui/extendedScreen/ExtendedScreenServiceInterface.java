/*
 * Defines the second interface of the same Binder scheme. It has six transactions: one passes a
 * callback binder in, two bring back a dispatcher binder or a possibly null Bitmap, one sends a
 * width and a height, and two carry no data. The stub decodes each request and calls the abstract
 * method. The proxy encodes the arguments, sends a waiting transaction and decodes the reply, and
 * it turns received binders back into typed callback or dispatcher objects through their own
 * asInterface. ParcelHelper frames a possibly null Parcelable with a leading int flag, so a
 * screenshot can cross as either a Bitmap or null.
 */
package com.pelvaro.hdx.client.gui.extendedScreen;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ExtendedScreenServiceInterface extends IInterface  {
	
	public static class ParcelHelper {
		/**
		 * These package-level wrappers keep callers on the flagged format; the reader and writer
		 * must be used as a pair, so that the flag int is read at the same position where it was
		 * written.
		 */
		static Object readParcelable (Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }
		
		static void writeParcelable(Parcel parcel, Parcelable data, int flags) {
            writeNullableParcelable(parcel, data, flags);
        }
		
		private static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
            // A zero flag means null and nothing follows it; any non-zero flag lets the creator
            // read the object from the bytes after the flag. For example, a null Bitmap crosses as
            // the single int 0 and is read back as null.
            int nonNull = parcel.readInt();
            return (nonNull != 0) ? creator.createFromParcel(parcel) : null;
        }
		
		private static void writeNullableParcelable(Parcel parcel, Parcelable data, int flags) {
            if (data != null) {
                parcel.writeInt(1);
                // The flags are passed straight to writeToParcel; the stub passes 1, which is
                // Parcelable.PARCELABLE_WRITE_RETURN_VALUE, because the object is a return value.
                data.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
	}
	
	public static abstract class ExtendedScreenServiceInterfaceStub extends Binder implements ExtendedScreenServiceInterface {
		private static final String DESCRIPTOR = "com.pelvaro.hdx.client.gui.extendedScreen.IExtendedScreenServiceInterface";
		
		static final int TRANSACTION_attachCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getHandle = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getScreenshot = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setSize = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 5;
				
		public ExtendedScreenServiceInterfaceStub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static ExtendedScreenServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ExtendedScreenServiceInterface) {
				return ( ExtendedScreenServiceInterface ) iin;
			}
			return new ExtendedScreenServiceInterfaceProxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// Every call transaction, known or not, must carry this interface's token
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch(code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_attachCallback:
					// If the caller sent a null binder, asInterface gives null and attachCallback
					// receives null. A callback from another process becomes a proxy whose calls
					// travel back to that process.
					ExtendedScreenServiceCallback callback = ExtendedScreenServiceCallback.ExtendedScreenServiceCallbackStub.asInterface(data.readStrongBinder());
					boolean callbackAttachSuccess = this.attachCallback(callback);
					reply.writeNoException();
					// The result is sent as 1 or 0, and the proxy treats any non-zero value as
					// success.
					reply.writeInt(callbackAttachSuccess ? 1 : 0);
					break;
				case TRANSACTION_getHandle:
					ExtendedScreenHidDispatcher handle = this.getHandle();
					reply.writeNoException();
					// The handle is written as a strong binder, so the client can call it
					// directly; the proxy rewraps it as an ExtendedScreenHidDispatcher.
					reply.writeStrongInterface(handle);
					break;
				case TRANSACTION_getScreenshot:
					// The Bitmap may be null, so it goes through ParcelHelper, which writes the
					// null flag before any Bitmap data.
					Bitmap bitmap = this.getScreenshot();
					reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, bitmap, 1);
					break;
				case TRANSACTION_setSize:
					// Width is read before height, the same order in which the proxy writes them.
					int width = data.readInt();
					int height = data.readInt();
					this.setSize(width, height);
					reply.writeNoException();
					break;
				case TRANSACTION_disconnect:
					this.disconnect();
					reply.writeNoException();
					break;
				case TRANSACTION_release:
					this.release();
					reply.writeNoException();
					break;
				default:
					return super.onTransact(code, data, reply, flags);
			}
			
			return true;
		}
	
		private static class ExtendedScreenServiceInterfaceProxy implements ExtendedScreenServiceInterface {
			
			private IBinder binder;
			
			ExtendedScreenServiceInterfaceProxy(IBinder binder) {
				this.binder = binder;
			}
			
			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public boolean attachCallback(ExtendedScreenServiceCallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
		        boolean success;
		        try {
		            data.writeInterfaceToken(DESCRIPTOR);
		            // writeStrongInterface sends the callback's binder, so the service can call
		            // back into this side; a null callback is sent as a null binder.
		            data.writeStrongInterface(callback); 
		            binder.transact(TRANSACTION_attachCallback, data, reply, 0);
		            reply.readException();
		            success = (reply.readInt() != 0);
		        } finally {
		            reply.recycle();
		            data.recycle();
		        }
		        
		        return success;
			}

			@Override
			public ExtendedScreenHidDispatcher getHandle() {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        IBinder handle;
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            binder.transact(TRANSACTION_getHandle, data, reply, 0);
			            reply.readException();
			            // The binder must be taken out before the reply is recycled. The typed
			            // wrapping happens after the finally block, and asInterface returns null
			            // if the service sent a null handle.
			            handle = reply.readStrongBinder();
			        } finally {
			            reply.recycle();
			            data.recycle();
			        }
			        return ExtendedScreenHidDispatcher.ExtendedScreenHidDispatcherStub.asInterface(handle);
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public Bitmap getScreenshot() {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        Object screenshotObject;
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            binder.transact(TRANSACTION_getScreenshot, data, reply, 0);
			            reply.readException();
			            // Bitmap.CREATOR rebuilds the Bitmap only when the flag is non-zero;
			            // otherwise the screenshot comes back as null.
			            screenshotObject = ParcelHelper.readParcelable(reply, Bitmap.CREATOR);
			        } finally {
			            reply.recycle();
			            data.recycle();
			        }
			        return (Bitmap) screenshotObject;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public void setSize(int width, int height) {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            // These writes must match the stub's reads, width first and then height.
			            data.writeInt(width); 
			            data.writeInt(height);
			            binder.transact(TRANSACTION_setSize, data, reply, 0);
			            reply.readException();
			        } finally {
			            reply.recycle();
			            data.recycle();
			        }
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public void disconnect() {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            binder.transact(TRANSACTION_disconnect, data, reply, 0);
			            reply.readException();
			        } finally {
			            reply.recycle();
			            data.recycle();
			        }
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public void release() {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            binder.transact(TRANSACTION_release, data, reply, 0);
			            reply.readException();
			        } finally {
			            reply.recycle();
			            data.recycle();
			        }
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}	
			
			// Rethrows a checked exception without declaring it
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
			
		}
	}

	/**
	 * This is the only method that declares RemoteException; the others report remote failures
	 * unchecked, through the proxy's rethrow.
	 */
	public boolean attachCallback(ExtendedScreenServiceCallback callback) throws RemoteException;
	
	/**
	 * On the calling side the handle is a proxy for a binder that the service returned, or the
	 * service's own object when both sides share one process.
	 */
	public ExtendedScreenHidDispatcher getHandle();
	
	public Bitmap getScreenshot();
	
	public void setSize(int width, int height);
	
	public void disconnect();
	
	public void release();
	
}
