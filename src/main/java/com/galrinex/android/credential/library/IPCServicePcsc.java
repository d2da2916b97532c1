/*
 * Android service that hosts the PC/SC binder. On creation it tries a Bluetooth and a USB reader
 * handler and keeps only those whose initialize succeeds. It then runs the base initialize with
 * the unify flag and creates IPCInterfacePcsc over the kept handlers. Next it points each
 * handler's state notifications at that binder and blocks until each handler reports running.
 * Binding returns the binder only when the intent asks for IRemotePcscService, and destruction
 * uninitializes the kept handlers.
 */
package com.galrinex.android.credential.library;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galrinex.android.pcsc.IPCService;
import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.ifdh.bt.BtIFDHandlerInitialization;
import com.galrinex.android.middleware.FipsOpenSSL;
import com.galrinex.android.pcsc.ifdh.usb.UsbIFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerInitialization;

import java.util.ArrayList;

/**
 * This IPCServicePcsc class inherits from the common IPCService
 * to realize the concret IPCServicePcsc for the AndroidPcsc applications.
 */
public class IPCServicePcsc extends IPCService implements LogTag {
    static {
        System.loadLibrary("c++_shared");
    }
	private static final String ObjName = "IPCServicePcsc::";
	protected IPCInterfacePcsc mBinder;
	private ArrayList<IFDHandlerInitialization> supportedIFDHandlers;
	
	public static Intent createIntent(Context context, boolean unifiedCredentialReader)
	{
		// The flag is stored in a static, and initializeService reads the static rather than the
		// extra. The value from the latest createIntent call in the process is the one used.
		IPCService.unify = unifiedCredentialReader;
		Intent mIntent = new Intent(context, IPCServicePcsc.class);
		mIntent.putExtra("UNIFIED", IPCService.unify);
		return mIntent;
	}

	protected void initializeService()
	{
		supportedIFDHandlers = new ArrayList<IFDHandlerInitialization>();
		ArrayList<IFDHandlerInitialization> supportableIFDHandlers = new ArrayList<>();
		Context context = getApplicationContext();
		// A single FipsOpenSSL instance, given only to the Bluetooth handler.
		FipsOpenSSL openSSL = new FipsOpenSSL(context);

		supportableIFDHandlers.add(new BtIFDHandlerInitialization(openSSL));
		supportableIFDHandlers.add(new UsbIFDHandlerInitialization());

		for (IFDHandlerInitialization ifdHandler : supportableIFDHandlers)
		{
			// A handler that fails is only logged and dropped. If none succeed, the service still
			// runs and reports an empty interface list.
			if (ifdHandler.initialize(context))
				supportedIFDHandlers.add(ifdHandler);
			else
				Log.w(TAG, ObjName + "initializeService " + String.format("The %s smartcard reader can not be supported on this device !!!", ifdHandler.name()));
		}
		
		initialize(context, IPCService.unify);
	
        // The binder gets the same list object that the handlers were kept in.
        mBinder = new IPCInterfacePcsc(context, supportedIFDHandlers);

		for (IFDHandlerInitialization ifdHandler : supportedIFDHandlers)
		{
			// Notification is set before the wait, so state changes during start-up already reach
			// the binder.
			ifdHandler.setStateNotification(mBinder);
			synchronized (ifdHandler)
			{
				int waitCount = 0;
				// Polls in 100 ms waits with no overall limit, and wait releases the handler's
				// monitor between polls. Tracing waitCount 0, 1, 2, 3, the message first logs on
				// the fourth check, about 300 ms in, and then on every check. An interrupt is only
				// printed and the loop continues.
				while (ifdHandler.isRunning() == false)
				{
					if (waitCount++ > 2) Log.i(TAG, ObjName + "initializeService " + ifdHandler.name() + " is not intialized yet");
					try
					{
						ifdHandler.wait(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The extra is compared with the simple name "IRemotePcscService". A missing extra or any
		// other name gives the client a null binder.
		String interfaceToBind = intent.getStringExtra("Interface");
		if (interfaceToBind != null)
		{
			if (interfaceToBind.equals(IRemotePcscService.class.getSimpleName()))
				return mBinder;

			Log.w(TAG, ObjName + "onBind received request for unknown interface: " + interfaceToBind + " (Returning null)");
		}
		return null;
	}

	@Override
	public void onCreate()
	{
		// All start-up, including the blocking waits, runs here on the main thread.
		initializeService();
	}
	
	@Override
	public void onDestroy()
	{
		// Null once destroyed, so the handlers are uninitialized only once.
		if (supportedIFDHandlers != null)
		{
			Context context = getApplicationContext();
			for (IFDHandlerInitialization ifdHandler : supportedIFDHandlers)
				ifdHandler.uninitialize(context);
		}
		supportedIFDHandlers = null;
	
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent)
    {
    }

    @Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind for later clients, and onRebind does
		// nothing.
		return true;
	}
}
