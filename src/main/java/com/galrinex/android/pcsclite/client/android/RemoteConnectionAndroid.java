/*
 * Connects an app to a remote PC/SC service over Android binding, trying candidate service
 * packages in order and recording the first one that accepts the bind. One ServiceConnection
 * serves two stages: if the bound service hands back the license interface, the license is checked
 * and the same connection is bound again for the PC/SC interface of the recorded package. Once the
 * PC/SC interface arrives, the client callback is registered, the status callback is told, the
 * service version is cached and reader state is requested. bindPcscService must run before
 * interfaces() can return anything.
 */
package com.galrinex.android.pcsclite.client.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.IRemotePcscServiceLicense;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.PcscServiceLicenseFailure;
import com.galrinex.android.pcsc.type.PcscServiceLicenseState;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscClientCallback;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.client.RemoteConnectionInterface;

import java.util.List;

/**
 * Android implementation of the connection to the remote PC/SC service.
 */
public class RemoteConnectionAndroid implements RemoteConnectionInterface
{
	/**
	 * Receives the package that accepted the bind and the unify flag, right after a bind succeeds
	 * in bindPcscService.
	 */
	private native void initialize(Context context, String pcscServicePkgName, boolean unify);
	/**
	 * "RemoteConnectionAndroid::"
	 */
	final static protected String ObjName = "RemoteConnectionAndroid::";

	final static protected String TAG = "galriNex";

	/** A reference to the Application Context so when the PC/SC library service is unbound it can cleanup */
	protected Context appContext;
	protected JniPcscLite pcsclite;

	/**
	 * Holds the result of the latest bindService call; each attempt in bindPcscService and the
	 * second-stage bind overwrite it.
	 */
	protected boolean pcscServiceInstalled;
	protected IRemotePcscService pcsc;

	protected PcscStatusCallback pcscStatusCallback;

	/**
	 * Registered with the remote service on connect and unregistered in unbindPcscService; reader
	 * callbacks are also registered through it.
	 */
	private PcscClientCallback callback;


	// client interface:
	private ServiceConnection connectionToPcscInterface = new ServiceConnection()
	{
		final String logPrefix = "ServiceConnection::";

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				// A descriptor containing the license interface name marks the first stage; any
				// other binder is taken as the PC/SC interface.
				if(service.getInterfaceDescriptor().contains(interfaceNameLicense))
				{
					IRemotePcscServiceLicense pcscLicense = IRemotePcscServiceLicense.Stub.asInterface(service);
					if(pcscLicense.keyRequired())
					{
						// poll until the license state is available
						PcscServiceLicenseState pcscLicenseState;
						// Polls every 500 ms with no timeout, blocking the thread that delivers
						// this callback until the service reports a state.
						while((pcscLicenseState = pcscLicense.state())==null)
						{
							SystemClock.sleep(500);
						}
						if(!pcscLicenseState.isValid())
						{
							PcscServiceLicenseFailure failure = pcscLicenseState.failure();
							Log.w(TAG, ObjName + "ServiceConnection::onServiceConnected "+"License Issue: "+failure.description());
							// The service is unbound and the refusal reported only when a status
							// callback is registered; either way no PC/SC interface is requested.
							if ( pcscStatusCallback != null )
							{
								appContext.unbindService(connectionToPcscInterface);
								pcscStatusCallback.onPcscRefused(pcsclite, failure.description(), failure.code());
							}
							return;
						}
					}
					// Second stage: binds with the PC/SC action to the package stored in
					// serviceInterfaces[0] by bindPcscService, so that row must already be set.
					Intent intent = new Intent(actionRequestPcscInterface);
					intent.setPackage(serviceInterfaces[0][1]);
					intent.putExtra("Interface", interfaceNamePcsc);

					pcscServiceInstalled = appContext.bindService(intent, connectionToPcscInterface, Context.BIND_AUTO_CREATE);

					if ( !pcscServiceInstalled )
					{
						Log.e(TAG, ObjName + "ServiceConnection::onServiceConnected "+"bindService failed.");
					}
					return;
				}

				pcsc = IRemotePcscService.Stub.asInterface(service);

				pcsc.registerServiceCallback(callback);

				if (pcscStatusCallback != null)
					pcscStatusCallback.onPcscBound(pcsclite);

				// serviceVersion stays 0 until this call returns, which is after onPcscBound has
				// run.
				serviceVersion = pcsc.serviceVersion();
				pcsc.requestStateOfReaders(callback);
			}
			catch (RemoteException e)
			{
				Log.w(TAG, ObjName + "ServiceConnection::onServiceConnected "+"An unexpected error occured while tryng to communicate with the remote PC/SC service." + e.getMessage());
				e.printStackTrace();
				unbindPcscService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// onPcscUnbound fires only if a PC/SC interface had been connected, not after a
			// license-only stage.
			if (pcsc != null)
				if (pcscStatusCallback != null) pcscStatusCallback.onPcscUnbound();
			pcsc = null;
		}
	};

	/**
	 * A reference to the cached value of serviceVersion() returned by the remote service or zero if it has not yet been retrieved
	 */
	protected int serviceVersion;

	public RemoteConnectionAndroid(JniPcscLite jniPcscLite)
	{
		this.pcsclite = jniPcscLite;
		this.appContext = pcsclite.applicationContext();

		callback = new PcscClientCallback();
	}

	final protected static String interfaceNameLicense = "IRemotePcscServiceLicense";
	final protected static String actionRequestLicenseInterface = "com.galrinex.android.enterprise.credential.service.ipc.action.BIND_LICENSE";

	final protected static String interfaceNamePcsc = "IRemotePcscService";
	final protected static String actionRequestPcscInterface = "com.galrinex.android.pcsclite.service.ipc.action.BIND_PCSC";

	/**
	 * Each row holds display name, package, interface name and bind action, tried in this order;
	 * row 0 stays null until a bind succeeds and then refers to the winning row.
	 */
	String[][] serviceInterfaces =
	{
			null,
			{"Credential Service",
					"com.galrinex.android.credential.service",
					interfaceNamePcsc,
					actionRequestPcscInterface	 },

			{"Credentials for Enterprise",
					"com.galrinex.android.enterprise.credential.service",
					interfaceNameLicense,
					actionRequestLicenseInterface},
			{"Android PC/SC-Lite Service",
					"com.galrinex.android.pcsclite.service",
					interfaceNamePcsc,
					actionRequestPcscInterface }
	};

	/**
	 * Static, so the unify constructor overwrites it for every instance; the single-argument
	 * constructor keeps the current value, true by default.
	 */
	public static boolean unify = true;
	public RemoteConnectionAndroid(JniPcscLite jniPcscLite, boolean unify)
	{
		this.pcsclite = jniPcscLite;
		this.appContext = pcsclite.applicationContext();
		this.unify = unify;

		// With unify the candidate list shrinks to the app's own package; a package name
		// containing "enterprise", e.g. "x.enterprise.app", selects the license interface and
		// action, so binding goes through the license stage.
		if ( unify )
		{
			{
				String interfaceName = interfaceNamePcsc;
				String action =  actionRequestPcscInterface;
				if(appContext.getPackageName().contains("enterprise") )
				{
					interfaceName = interfaceNameLicense;
					action =  actionRequestLicenseInterface;
				}
				setServiceInterfaces(new String[][] {
						null,
						{  "PCSC Service",
								appContext.getPackageName(),
								interfaceName,
								action	}
				});
			}
		}

		callback = new PcscClientCallback();
	}

	@Override
	public boolean bindPcscService() {
		// The first row whose bindService returns true wins and the loop stops; true only means
		// the request was accepted, the interface arrives later through the connection.
		for ( String[] pkg : serviceInterfaces )
		{
			if ( pkg != null )
			{
				Intent intent = new Intent(pkg[3]);
				intent.setPackage(pkg[1]);
				intent.putExtra("Interface", pkg[2]);

				if ((pcscServiceInstalled = appContext.bindService(intent, connectionToPcscInterface, Context.BIND_AUTO_CREATE)))
				{
					serviceInterfaces[0] = pkg;
					initialize(appContext, pkg[1], unify);
					break;
				}
			}
		}

		// Reached with false only when every non-null row was refused.
		if ( !pcscServiceInstalled )
			Log.w(TAG, ObjName + "bindPcscService The user has not installed any version of our remote service apps so bindPcscService has failed.");

		return pcscServiceInstalled;
	}

	@Override
	public List<InterfaceDescription> interfaces()
	{
		// Before the PC/SC interface has connected this returns null.
		if ( pcsc == null )
		{
			Log.e(TAG, "You must call bindPcscService() before we can query PC/SC for a list of interfaces it supports.");
			return null;
		}
		List<InterfaceDescription> alist = null;
		// Returns whatever the service returned, null included, and null when the call throws.
		try
		{
			alist = pcsc.interfaces();
			if ( alist == null )
				Log.w(TAG, "The remote PC/SC service is old and does not support this interface.  An empty List<InterfaceDescription> will be returned.");
		}
		catch (RemoteException rex)
		{
			Log.w(TAG, "The remote PC/SC service is old and does not support this interface.  An empty List<InterfaceDescription> will be returned.");
		}
		return alist;
	}

	/**
	 * Rows must follow the layout of serviceInterfaces, and the table must be set before
	 * bindPcscService to take effect.
	 */
	public void setServiceInterfaces(String [][] serviceInterfaces) {
		this.serviceInterfaces = serviceInterfaces;
	}

	@Override
	public boolean register(PcscStatusCallback adapter, Activity activity)
	{
		// Only one status callback is kept; a second register fails until unregister clears it.
		if (pcscStatusCallback != null)
		{
			Log.i(TAG, ObjName + "Can't register. A PcscStatusCallback is already registered");
			return false;
		}

		pcscStatusCallback = adapter;
		return true;
	}

	@Override
	public void unregister(PcscStatusCallback pcscStatusCallback) {
		// Clears the status callback whatever argument is passed.
		this.pcscStatusCallback = null;
	}

	@Override
	public void unregister(PcscReaderCallback callback){
		this.callback.unregister(callback);
	}

	@Override
	public boolean register(PcscReaderCallback callback, Activity activity){
		return this.callback.register(callback, activity);
	}

	@Override
	public void unbindPcscService() {
		// Does nothing while no PC/SC interface is connected; otherwise the callback is
		// unregistered, ignoring remote errors, before unbinding.
		if (pcsc != null)
		{
			try { pcsc.unregisterServiceCallback(callback); }
			catch (RemoteException ignored) {}

			appContext.unbindService(connectionToPcscInterface);
		}
	}
}
