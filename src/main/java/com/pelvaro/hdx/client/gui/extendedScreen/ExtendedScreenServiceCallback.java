/*
 * Carries calls from one side of an Android Binder connection to an implementation on the other
 * side. The nested stub receives transactions, checks the interface token and calls the abstract
 * methods that a subclass supplies. The private proxy wraps a remote IBinder and turns each
 * interface method into a parcel-based transaction. Both sides must agree on the token, the
 * transaction codes and the order of the values in each parcel. asInterface chooses between the
 * local object and a new proxy, and each proxy call uses flags 0, so it waits until the other side
 * has written its reply.
 */
package com.pelvaro.hdx.client.gui.extendedScreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ExtendedScreenServiceCallback extends IInterface {

	public abstract static class ExtendedScreenServiceCallbackStub extends Binder implements ExtendedScreenServiceCallback {
		/**
		 * This token is written first into every request parcel and checked by enforceInterface in
		 * onTransact, so changing it on one side alone makes every call fail.
		 */
		private static final String DESCRIPTOR = "com.pelvaro.hdx.client.gui.extendedScreen.IExtendedScreenServiceCallback";
		
		/**
		 * The codes are offsets from FIRST_CALL_TRANSACTION, so inserting or reordering one shifts
		 * the numbers and breaks any peer that still uses the old codes.
		 */
		static final int TRANSACTION_setVisible = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onShown = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_setWindowBounds = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_onHidden = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_onClosed = IBinder.FIRST_CALL_TRANSACTION + 5;
		
		public ExtendedScreenServiceCallbackStub() {
			// Registers this object as the local implementation for the token, which is what lets
			// queryLocalInterface find it in asInterface.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static ExtendedScreenServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A binder that lives in this process and holds this interface is returned as is, so
			// its calls skip parceling; any other binder gets a proxy that sends each call as a
			// transaction.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ExtendedScreenServiceCallback) {
				return ( ExtendedScreenServiceCallback ) iin;
			}
			return new ExtendedScreenServiceCallbackProxy(obj);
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
				// INTERFACE_TRANSACTION lies outside the call range, so no token is enforced for
				// it; it is answered with the token so a peer can ask which interface this binder
				// serves.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_setVisible:
					// Booleans travel as ints, and any non-zero value counts as true, matching the
					// proxy's 1 or 0.
					boolean visible = (0 != data.readInt());
					this.setVisible(visible);
					reply.writeNoException();
					break;
				case TRANSACTION_onShown:
					this.onShown();
					reply.writeNoException();
					break;
				case TRANSACTION_setWindowBounds:
					// The four ints must be read in the order the proxy wrote them, left, top,
					// right, bottom; swapping two reads would silently swap the coordinates.
					int left = data.readInt();
					int top = data.readInt();
					int right = data.readInt();
					int bottom = data.readInt();
					this.setWindowBounds(left, top, right, bottom);
					reply.writeNoException();
					break;
				case TRANSACTION_getState:
					int state = this.getState();
					// The no-exception header must come before the result, because the proxy calls
					// readException before readInt.
					reply.writeNoException();
					reply.writeInt(state);
					break;
				case TRANSACTION_onHidden:
					this.onHidden();
					reply.writeNoException();
					break;
				case TRANSACTION_onClosed:
					this.onClosed();
					reply.writeNoException();
					break;
				default:
					// Unknown codes go to Binder's default handling, which decides whether the
					// call is accepted.
					return super.onTransact(code, data, reply, flags);
			}
			
			return true;
		}
	
		private static class ExtendedScreenServiceCallbackProxy implements ExtendedScreenServiceCallback {
			
			private IBinder binder;
			
			ExtendedScreenServiceCallbackProxy(IBinder binder) {
				this.binder = binder;
			}
			
			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public void setVisible(boolean flag) {
				try {
					// Both parcels are taken from the pool and returned by the finally block even
					// if transact or readException throws; the catch then passes the failure on
					// unchanged through rethrow.
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            data.writeInt(flag ? 1 : 0);
			            binder.transact(TRANSACTION_setVisible, data, reply, 0);
			            // If the receiver wrote an exception into the reply instead of a
			            // no-exception header, readException throws it here.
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
			public void onShown() {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            binder.transact(TRANSACTION_onShown, data, reply, 0);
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
			public void setWindowBounds(int left, int top, int right, int bottom) {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            data.writeInt(left);
			            data.writeInt(top);
			            data.writeInt(right);
			            data.writeInt(bottom);
			            binder.transact(TRANSACTION_setWindowBounds, data, reply, 0);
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
			public int getState() {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        int state;
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            binder.transact(TRANSACTION_getState, data, reply, 0);
			            reply.readException();
			            // The result is read only after readException, because it follows the
			            // header in the reply.
			            state = reply.readInt();
			        } finally {
			            reply.recycle();
			            data.recycle();
			        }
			        return state;
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public void onHidden() {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            binder.transact(TRANSACTION_onHidden, data, reply, 0);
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
			public void onClosed() {
				try {
					Parcel data = Parcel.obtain();
			        Parcel reply = Parcel.obtain();
			        try {
			            data.writeInterfaceToken(DESCRIPTOR);
			            binder.transact(TRANSACTION_onClosed, data, reply, 0);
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
				// The unchecked cast to the type variable lets a checked RemoteException be thrown
				// from methods that do not declare it; this never returns normally, and the return
				// type only lets callers write throw rethrow(...).
				throw (T) thrown;
			}
			
		}
	}
	
	public void setVisible(boolean flag);
	
	public void onShown();
	
	/**
	 * The coordinates cross the connection as four separate ints in parameter order, so both sides
	 * depend on this order.
	 */
	public void setWindowBounds(int left, int top, int right, int bottom);
	
	public int getState();
	
	public void onHidden();
	
	public void onClosed();
	
}
