/*
 * Carries input events (touch, motion, touch point, key, mouse button, hover, scroll) and window
 * focus changes across a Binder as nine numbered transactions. Callers get an instance through
 * asInterface: in the same process that is the stub itself, so calls run directly, and otherwise
 * it is a proxy that writes the interface token and each call's arguments into a Parcel and sends
 * it with transact. On the receiving side onTransact checks the token, reads the arguments back in
 * the same order and calls the stub's abstract method, then writes a no-exception header and, for
 * the three boolean methods, the result as an int. Calls are sent with flags 0, so the caller
 * blocks until the receiver has replied.
 */
package com.pelvaro.hdx.client.gui.extendedScreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface the extended screen process uses to send its input events to the host session;
 * the host's service hands it out through ExtendedScreenServiceInterface.getHandle().
 */
public interface ExtendedScreenHidDispatcher extends IInterface {

	public abstract static class ExtendedScreenHidDispatcherStub extends Binder implements ExtendedScreenHidDispatcher {
		/**
		 * Token that start() writes into every request and onTransact enforces; a proxy and a stub
		 * holding different strings cannot talk to each other.
		 */
		private static final String DESCRIPTOR = "com.pelvaro.hdx.client.gui.extendedScreen.IExtendedScreenHidDispatcher";

		/**
		 * Codes are fixed offsets from FIRST_CALL_TRANSACTION; both sides must number each method
		 * the same, or a call reaches the wrong method with misread arguments.
		 */
		static final int TRANSACTION_dispatchTouch = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_dispatchMotion = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_dispatchTouchPoint = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_dispatchKey = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_dispatchMouseButton = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_isInside = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_dispatchHover = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_onWindowFocusChanged = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_dispatchScroll = IBinder.FIRST_CALL_TRANSACTION + 8;

		public ExtendedScreenHidDispatcherStub() {
			// Registers this stub under DESCRIPTOR, so queryLocalInterface in asInterface finds it
			// for in-process callers.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null, a local stub is returned as is, and any other binder gets a
		 * new proxy on each call.
		 */
		public static ExtendedScreenHidDispatcher asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The type check keeps a local object of another type, registered under the same
			// descriptor, from being cast.
			if (iin != null && iin instanceof ExtendedScreenHidDispatcher) {
				return ( ExtendedScreenHidDispatcher ) iin;
			}
			return new ExtendedScreenHidDispatcherProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// Only user call codes carry a token; system codes such as INTERFACE_TRANSACTION lie
			// outside this range and are not checked.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			// Arguments are read in the order the proxy writes them; boolean results go back as 1 or 0.
			switch(code) {
				// Answers a descriptor query with the token string itself.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_dispatchTouch:
					// Parcels are read in sequence, so the order of reads must match the proxy's
					// writes: here one long, then five ints.
					this.dispatchTouch(data.readLong(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
					reply.writeNoException();
					break;
				case TRANSACTION_dispatchMotion:
					this.dispatchMotion(data.readLong(), data.readFloat(), data.readFloat(), data.readFloat());
					reply.writeNoException();
					break;
				case TRANSACTION_dispatchTouchPoint: {
					boolean handled = this.dispatchTouchPoint(data.readLong(), data.readInt(), data.readFloat(), data.readFloat(), data.readInt());
					reply.writeNoException();
					reply.writeInt(handled ? 1 : 0);
					break;
				}
				case TRANSACTION_dispatchKey:
					this.dispatchKey(data.readLong(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
					reply.writeNoException();
					break;
				case TRANSACTION_dispatchMouseButton:
					this.dispatchMouseButton(data.readLong(), data.readInt(), data.readInt(), data.readInt());
					reply.writeNoException();
					break;
				case TRANSACTION_isInside: {
					boolean inside = this.isInside(data.readLong(), data.readFloat(), data.readFloat());
					reply.writeNoException();
					reply.writeInt(inside ? 1 : 0);
					break;
				}
				case TRANSACTION_dispatchHover: {
					boolean handled = this.dispatchHover(data.readLong(), data.readInt(), data.readFloat(), data.readFloat(), data.readInt());
					reply.writeNoException();
					reply.writeInt(handled ? 1 : 0);
					break;
				}
				case TRANSACTION_onWindowFocusChanged:
					// Any nonzero int counts as true, matching the 1 or 0 the proxy writes.
					this.onWindowFocusChanged(0 != data.readInt());
					reply.writeNoException();
					break;
				case TRANSACTION_dispatchScroll:
					this.dispatchScroll(data.readLong(), data.readFloat(), data.readFloat(), data.readFloat());
					reply.writeNoException();
					break;
				default:
					// Codes not listed above go to Binder's own handling.
					return super.onTransact(code, data, reply, flags);
			}

			// True tells the Binder that the code was handled.
			return true;
		}

		private static class ExtendedScreenHidDispatcherProxy implements ExtendedScreenHidDispatcher {

			private IBinder binder;

			ExtendedScreenHidDispatcherProxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			/**
			 * Sends data (already holding the interface token and arguments) and returns the int
			 * result, or 0 for calls without one.
			 */
			private int call(int code, Parcel data, boolean hasResult) {
				// Each call gets a fresh reply Parcel. The finally block recycles both parcels, so
				// a data Parcel cannot be reused after call returns; each method builds a new one
				// through start().
				Parcel reply = Parcel.obtain();
				try {
					binder.transact(code, data, reply, 0);
					// Throws here if the receiving side reported an exception in the reply header.
					reply.readException();
					return hasResult ? reply.readInt() : 0;
				} catch (Throwable thrown) {
					// A RemoteException or other checked exception from transact passes on
					// unchanged, though the interface methods do not declare it.
					throw rethrow(thrown);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			private static Parcel start() {
				Parcel data = Parcel.obtain();
				// The token must be the first thing written, since enforceInterface reads it
				// before any argument.
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public void dispatchTouch(long timestamp, int action, int x, int y, int rotation, int actionButton) {
				Parcel data = start();
				data.writeLong(timestamp);
				data.writeInt(action);
				data.writeInt(x);
				data.writeInt(y);
				data.writeInt(rotation);
				data.writeInt(actionButton);
				call(TRANSACTION_dispatchTouch, data, false);
			}

			@Override
			public void dispatchMotion(long timestamp, float x, float y, float value) {
				Parcel data = start();
				data.writeLong(timestamp);
				data.writeFloat(x);
				data.writeFloat(y);
				data.writeFloat(value);
				call(TRANSACTION_dispatchMotion, data, false);
			}

			@Override
			public boolean dispatchTouchPoint(long timestamp, int action, float x, float y, int rotation) {
				Parcel data = start();
				data.writeLong(timestamp);
				data.writeInt(action);
				data.writeFloat(x);
				data.writeFloat(y);
				data.writeInt(rotation);
				// The receiver's 1 or 0 turns back into a boolean here; any nonzero value reads as
				// true.
				return call(TRANSACTION_dispatchTouchPoint, data, true) != 0;
			}

			@Override
			public void dispatchKey(long timestamp, int action, int keyCode, int keyFlags, int flags, int metaState) {
				Parcel data = start();
				data.writeLong(timestamp);
				data.writeInt(action);
				data.writeInt(keyCode);
				data.writeInt(keyFlags);
				data.writeInt(flags);
				data.writeInt(metaState);
				call(TRANSACTION_dispatchKey, data, false);
			}

			@Override
			public void dispatchMouseButton(long timestamp, int action, int buttonCode, int buttonFlags) {
				Parcel data = start();
				data.writeLong(timestamp);
				data.writeInt(action);
				data.writeInt(buttonCode);
				data.writeInt(buttonFlags);
				call(TRANSACTION_dispatchMouseButton, data, false);
			}

			@Override
			public boolean isInside(long timestamp, float x, float y) {
				Parcel data = start();
				data.writeLong(timestamp);
				data.writeFloat(x);
				data.writeFloat(y);
				return call(TRANSACTION_isInside, data, true) != 0;
			}

			@Override
			public boolean dispatchHover(long timestamp, int action, float x, float y, int rotation) {
				Parcel data = start();
				data.writeLong(timestamp);
				data.writeInt(action);
				data.writeFloat(x);
				data.writeFloat(y);
				data.writeInt(rotation);
				return call(TRANSACTION_dispatchHover, data, true) != 0;
			}

			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				Parcel data = start();
				// Sent as 1 or 0 because the receiver reads an int and tests it against zero.
				data.writeInt(hasFocus ? 1 : 0);
				call(TRANSACTION_onWindowFocusChanged, data, false);
			}

			@Override
			public void dispatchScroll(long timestamp, float x, float y, float value) {
				Parcel data = start();
				data.writeLong(timestamp);
				data.writeFloat(x);
				data.writeFloat(y);
				data.writeFloat(value);
				call(TRANSACTION_dispatchScroll, data, false);
			}

			// Rethrows a checked exception without declaring it
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				// The cast to T is unchecked and erased, so the original throwable is thrown
				// whatever its type; the RuntimeException return type only lets callers write
				// throw rethrow(...).
				throw (T) thrown;
			}
		}
	}

	public void dispatchTouch(long timestamp, int action, int x, int y, int rotation, int actionButton);

	public void dispatchMotion(long timestamp, float x, float y, float value);

	public boolean dispatchTouchPoint(long timestamp, int action, float x, float y, int rotation);

	public void dispatchKey(long timestamp, int action, int keyCode, int keyFlags, int flags, int metaState);

	public void dispatchMouseButton(long timestamp, int action, int buttonCode, int buttonFlags);

	public boolean isInside(long timestamp, float x, float y);

	public boolean dispatchHover(long timestamp, int action, float x, float y, int rotation);

	public void onWindowFocusChanged(boolean hasFocus);

	public void dispatchScroll(long timestamp, float x, float y, float value);
}
