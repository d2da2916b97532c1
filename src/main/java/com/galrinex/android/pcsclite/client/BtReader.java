package com.galrinex.android.pcsclite.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscServiceBtStatus;
import com.galrinex.android.pcsc.type.BtReaderConstants;

import java.util.Map;

/**
 * Client for the Bluetooth reader status interface of the remote PC/SC service.
 */
public class BtReader implements BtReaderConstants
{
	/**
	 * "BtReader::"
	 */
	final private static String ObjName = "BtReader::";

	private static final String TAG = "galriNex";

	/**
	 * Action of the Bluetooth status service; the package to bind is set separately from the
	 * candidates in packages.
	 */
	private static final String btStatusServiceName  = "com.galrinex.android.pcsclite.service.ipc.action.BIND_BTSTATUS";

	/** The reason the last validity check failed, or 0 if it succeeded */
	protected int causeOfValidityFailure;

	/** A reference to the Application Context so when the PC/SC library service is unbound it can cleanup */
	protected Context appContext;

	/**
	 * Both flags must be true and bt non-null before checkValidity succeeds; neither flag is ever
	 * reset on unbind.
	 */
	private boolean btServiceInstalled, btServiceInitialized;
	protected IRemotePcscServiceBtStatus bt;

	private BtStatusCallback btStatusCallback;
	private BtClientCallback callback;

	// client interface:
	private ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			if (service == null)
				Log.e(TAG, ObjName + "onServiceConnected Remote service failed to return an interface !!!");
			else
			{
				// Set on the first connection only; a later reconnect leaves it true.
				if ( !btServiceInitialized )
					btServiceInitialized = true;

				bt = IRemotePcscServiceBtStatus.Stub.asInterface(service);

				// If registering the callback fails, bt stays set but the client callback is never
				// told it is bound.
				try { bt.registerBtStatusCallback(callback); }
				catch (RemoteException e) { e.printStackTrace(); return; }

				if (btStatusCallback != null)
					btStatusCallback.onBtStatusBound(BtReader.this);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing bt makes every query method fall back to its default (-1, 0 or null) until
			// the service reconnects.
			bt = null;

			if (btStatusCallback != null)
				btStatusCallback.onBtStatusUnbound();
			else
				Log.w(TAG, ObjName + "onServiceDisconnected no BtReader client callback");
		}
	};

	/**
	 * Candidate service packages; index 0 holds the package that was successfully bound, or null.
	 */
	protected String[] packages = { null, "com.galrinex.android.credential.service", "com.galrinex.android.enterprise.credential.service", "com.galrinex.android.pcsclite.service" };

	/**
	 * Creates a new BtReader implementation.
	 * @param applicationContext the applications context
	 */
	public BtReader(Context applicationContext)
	{
		// Holds the application context so that the bind outlives the caller's Activity.
		appContext = applicationContext.getApplicationContext();
		callback = new BtClientCallback();
	}

	/**
	 * Binds to the Bluetooth status interface of the first installed service package.
	 * @return true if the bind request succeeded and false otherwise.
	 */
	public boolean bindBtReader()
	{
		// Chrome OS devices report BRAND "chromium"; binding is refused there and packages[0]
		// stays unset.
		if (Build.BRAND.equalsIgnoreCase("chromium"))
		{
			Log.w(TAG, "Support for Chrome OS does not currently include support for the galriNex Bluetooth smartcard reader 3000MP (Only USB readers are supported)");
			return false;
		}

		// Packages are tried in array order and the first one that binds wins; index 0 is skipped
		// while it is null.
		for ( String pkg : packages )
		{
			if ( pkg != null )
			{
				Intent intent = new Intent(btStatusServiceName);
				intent.setPackage(pkg);
				intent.putExtra("Interface", "IRemotePcscServiceBtStatus");

				// bindService returning true only means the request was accepted; bt is set later
				// in onServiceConnected.
				if ((btServiceInstalled = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)))
				{
					// A second call starts from index 0, which now holds this package, so the same
					// package is tried first.
					packages[0] = pkg;	// important - store the package name
					break;
				}
			}
		}

		if ( packages[0] == null )
			Log.w(TAG, ObjName + "bindBtReader The user has not yet installed any version of our remote service apps so bindPcscService has failed.");

		return btServiceInstalled;
	}

	/**
	 * Cancels a pending connect request on the remote service.
	 */
	public void cancelConnect()
	{
		if (bt != null)
			try { bt.cancelConnect(); }
			catch (RemoteException e) { e.printStackTrace(); }
	}

	/**
	 * Checks whether the remote Bluetooth status service is installed, initialized and connected.
	 * @return true if there is valid state and the system can attempt to make IPC calls and false otherwise.
	 */
	protected boolean checkValidity()
	{
		causeOfValidityFailure = 0;

		// Every failure sets the same -1, so the cause does not tell the three checks apart.
		if (!btServiceInstalled)
			causeOfValidityFailure = -1;
		else if (!btServiceInitialized)
			causeOfValidityFailure = -1;
		else if (bt == null)
			causeOfValidityFailure = -1;
		else
			return true;

		return false;
	}

	/**
	 * Requests a connection to the Bluetooth reader with the given address.
	 *
	 * @param BtObject the reader to attempt to connect to.
	 * @return the result of the remote service, or -1 if not bound or the call failed.
	 */
	public int connect(String BtObject)
	{
		if (bt != null)
		{
			// The address is recorded even when the remote call below then throws.
			BtClientCallback.setLastBtAddress(BtObject);

			try { return bt.connect(BtObject); }
			catch (RemoteException e) { e.printStackTrace(); }
		}

		return -1;
	}

	/**
	 * Returns the current connection state of the Bluetooth reader.
	 * @return the state reported by the remote service, or -1 if not bound or the call failed.
	 */
	public int connectionState()
	{
		if (bt != null)
			try { return bt.connectionState(); }
			catch (RemoteException e) { e.printStackTrace(); }

		return -1;
	}

	/**
	 * Returns the connection state of the named reader, falling back to {@link #connectionState()} on the remote service if the call fails.
	 *
	 * @param btReaderName the name of the reader.
	 * @return the state reported by the remote service, or -1 if not bound or the calls failed.
	 */
	public int connectionStateOf(String btReaderName)
	{
		int ret = -1;

		// If connectionStateOf throws, the service-wide connectionState is returned instead, so
		// the result may not be for the named reader.
		if (bt != null)
			try
		{
				ret = bt.connectionStateOf(btReaderName);
		}
		catch (RemoteException rex)
		{
			try
			{
				ret = bt.connectionState();
			}
			catch (RemoteException e) { e.printStackTrace(); }
			rex.printStackTrace();
		}

		return ret;
	}


	/**
	 * Returns the version of the crypto component reported by the remote service.
	 *
	 * @return the version, or 0 if not bound or the call failed
	 */
	public int cryptoVersion()
	{
		int ret = 0;

		if (bt != null)
			try
		{
			ret = bt.cryptoVersion();
		}
		catch (RemoteException e) { e.printStackTrace(); }

		return ret;
	}

	/**
	 * Returns the driver version reported by the remote service.
	 *
	 * @return the version, or 0 if not bound or the call failed
	 */
	public int driverVersion()
	{
		int ret = 0;

		if (bt != null)
			try { ret = bt.driverVersion(); }
			catch (RemoteException e) { e.printStackTrace(); }

		return ret;
	}

	/**
	 * Returns the driver version for the named reader, falling back to {@link #driverVersion()} if the call fails.
	 * @param btReaderName the name of the card reader.
	 * @return the version, or 0 if not bound
	 */
	public int driverVersionOf(String btReaderName)
	{
		int ret = 0;

		if (bt != null)
			try {
				// On failure the fallback reports the default driver version, not the named
				// reader's; its own failure gives 0.
				ret = bt.driverVersionOf(btReaderName);
			}
			catch (RemoteException rex) {
				ret = driverVersion();
			}

		return ret;
	}

	/**
	 * Returns the Bluetooth card readers paired with this Android device.
	 * @return the map returned by the remote service, or null if not bound or the call failed.
	 */
	public Map<String, String> getPairedReaders()
	{
		if (bt != null)
			try { return bt.getPairedReaders(); }
			catch (RemoteException e) { e.printStackTrace(); }
			catch (IllegalArgumentException iaex) { iaex.printStackTrace(); }

			// Also logged when not bound or after a RemoteException, not only for an old service.
			Log.w(TAG, ObjName + "getPairedReaders The remote PC/SC service is old and does not support this method and null will be returned.");
		return null;
	}

	/**
	 * Returns the reader version reported by the remote service.
	 * @return the version, or 0 if not bound or the call failed
	 */
	public int readerVersion()
	{
		int ret = 0;

		if (bt != null)
			try { ret = bt.readerVersion(); }
			catch (RemoteException e) { e.printStackTrace(); }

		return ret;
	}

	/**
	 * Returns the reader version for the named reader, falling back to {@link #readerVersion()} if the call fails.
	 * @param btReaderName the name of the card reader.
	 * @return the version, or 0 if not bound
	 */
	public int readerVersionOf(String btReaderName)
	{
		int ret = 0;

		if (bt != null)
			try { ret = bt.readerVersionOf(btReaderName); }
			catch (RemoteException rex) { ret = readerVersion(); }

		return ret;
	}

	/**
	 * Sets the callback to call when we are bound to and unbound from the Bluetooth status service.
	 * @param btStatusClientAdapter the callback to call
	 * @return false if a callback is already registered, true otherwise
	 */
	public boolean register(BtStatusCallback btStatusClientAdapter, Activity activity)
	{
		// Only one status callback at a time; the caller must unregister before registering
		// another.
		if (btStatusCallback != null)
		{
			Log.e(TAG, ObjName + "register Can't register. A BtStatusCallback is already registered");
			return false;
		}

		btStatusCallback = btStatusClientAdapter;
		callback.register(btStatusClientAdapter, activity);

		return true;
	}

	/**
	 * Unbinds from the Bluetooth status service.
	 */
	public void unbindBtReader()
	{
		if (bt == null)
			Log.w(TAG, ObjName + "unbindBtReader WARNING: no service connection");
		else
		{
			// The callback is removed from the service before unbinding, while the binder is still
			// usable.
			try { bt.unregisterBtStatusCallback(callback); }
			catch (RemoteException e) { e.printStackTrace(); }

			appContext.unbindService(connection);
		}
	}

	/**
	 * Sets the callback to null.
	 */
	public void unregister(BtStatusCallback callback)
	{
		// The argument is ignored; whatever callback is registered is removed.
		if (btStatusCallback == null)
			return;

		this.callback.unregister(btStatusCallback);
		btStatusCallback = null;
	}

	/**
	 * Waits on the remote service for a change from the given state.
	 *
	 * @param currentState the state to wait on a change from
	 * @return the result of the remote service, or -1 if not bound or the call failed.
	 */
	public int waitOnStatusChange(int currentState)
	{
		if (bt != null)
			try { return bt.waitOnStatusChange(currentState); }
			catch (RemoteException e) { e.printStackTrace(); }

		return -1;
	}
}
