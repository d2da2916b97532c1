/*
 * Watches for a smart card reader being attached or detached and reports it to a
 * HandleAttachDetach handler. start() registers for the system detach broadcast and for a custom
 * attach action sent through LocalBroadcastManager. It then scans the connected USB devices and
 * reports the current state once if it matches the wanted one. validateReader decides which
 * devices count as readers, and cancel() unregisters both receivers, so it expects start() to have
 * run first.
 */
package com.galrinex.android.pcsc.ifdh.usb;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import ft_usbdk.Card;

import java.util.HashMap;
import java.util.Iterator;

//TODO: Needs BIG TIDYING UP !!

public class WaitForReaderStateChange extends BroadcastReceiver implements WaitOnStateChange
{
	private static final String TAG = "galriNex";
	@SuppressWarnings("unused")
	private static final String ObjName = "WaitForReaderStateChange::";

	/**
	 * start() reports the current state only when whether a reader is present equals this flag.
	 */
	private boolean wantAttachment;
	private Context appContext;
	private HandleAttachDetach attachHandler;

	private final static String credService           = "com.galrinex.android.credential.service";
	private final static String credServiceForEnt    = "com.galrinex.android.enterprise.credential.service";
	/**
	 * Reader names accepted by validateReader when running inside the pcsclite service package.
	 */
	private final static String manufacturerName     = "Biometric Associates,LP";
	private final static String brandedName          = "galriNex 301MP";

	public WaitForReaderStateChange(boolean wantAttachment, Context context, HandleAttachDetach handler)
	{
		this.wantAttachment = wantAttachment;
		this.appContext = context;
		this.attachHandler = handler;
	}

	// Unregister both the system and the local broadcast receivers.
	@Override
	public synchronized void cancel()
	{
		appContext.unregisterReceiver(this);
		LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this);
	}

	/**
	 * Returns the first device in the manager's map that passes validateReader, or null when there
	 * is none; with several readers, which one comes first follows HashMap order, which is not
	 * defined.
	 */
	public UsbDevice checkForReader(UsbManager usbManager)
	{
		UsbDevice device = null;
		UsbDevice retDevice = null;

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if ( deviceList == null )
		{
			Log.e(TAG, ObjName + "checkForReader deviceList was null !!!");
			return null;
		}

		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		if ( deviceIterator == null )
		{
			Log.e(TAG, ObjName + "checkForReader deviceIterator was null !!!");
			return null;
		}

		while (deviceIterator.hasNext())
		{
			device = deviceIterator.next();
			device.getProductId();
			device.getVendorId();
			if ( validateReader(device) )
			{
				retDevice = device;
				break;
			}
		}
		return retDevice;
	}

	/**
	 * Synchronized with start() and cancel(), so broadcasts are handled one at a time. An attached
	 * device is validated before it is passed on, but any detach is forwarded without checking
	 * which device left.
	 */
	@Override
	synchronized public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ( this.attachHandler == null )
		{
			Log.w(TAG, ObjName + "onReceive handler not currently available");
		}
		else if ( action.equals("com.galrinex.android.pcsc.ifdh.usb.ACTION_USB_DEVICE_ATTACHED") )
		{
			UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if ( validateReader(device) )
				attachHandler.attachmentDetected(device);
		}
		else if ( action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED) )
		{
			attachHandler.detachmentDetected();
		}
	}

	// assume broadcasts are in order, say, by only allowing one at a time ...
	//  .. synchronize onReceive()
	// Would be more resilient (e.g. if the system was under load) to not register onReceive() until
	//  checkForReader() is finished. However, there are wierd conditions where onReceive() may
	//  happen before UsbManagement is able to give the 'correct' status ...
	@Override
	synchronized public void start()
	{
		// The detach action is a system broadcast, so it goes to the context, while the custom
		// attach action is only received when sent through LocalBroadcastManager in this process.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		appContext.registerReceiver(this, intentFilter);

		LocalBroadcastManager broadcastRegistry = LocalBroadcastManager.getInstance(this.appContext);
		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction("com.galrinex.android.pcsc.ifdh.usb.ACTION_USB_DEVICE_ATTACHED");

		broadcastRegistry.registerReceiver(this, localFilter);

		UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		UsbDevice device = checkForReader(usbManager);

		// With wantAttachment true and a reader found, attachmentDetected(device) is called; with
		// false and none found, detachmentDetected() is called; on a mismatch nothing is reported
		// and the receivers wait for broadcasts.
		if ( this.wantAttachment == (device != null) )
		{
			if ( device != null )
			{
				attachHandler.attachmentDetected(device);
			}
			else
			{
				attachHandler.detachmentDetected();
			}
		}
	}

	/**
	 * Inside the pcsclite service package, it opens the device through Card and accepts it only if
	 * the reader name equals one of the two names; any exception, including a failed open, makes
	 * it invalid, while a failed close is only printed. Elsewhere, a device is valid if any of its
	 * interfaces has the smart card class, so a device with no interfaces is rejected.
	 */
	public boolean validateReader(UsbDevice device)
	{
		boolean isValid = true;
		Card card;

		if (appContext.getApplicationContext().getPackageName().equals("com.galrinex.android.pcsclite.service")) {
			try {
				card = new Card((UsbManager) appContext.getSystemService(Context.USB_SERVICE), device);
				card.open();

				// check for the correct reader
				if (!(card.getReaderName().equals(brandedName) || card.getReaderName().equals(manufacturerName))) {
					isValid = false;
				}

				try {
					card.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				isValid = false;
				e.printStackTrace();
			}
		} else {
			// Valid only if some interface is a smart card interface
			isValid = false;
			for (int interfaceIdx = 0; interfaceIdx < device.getInterfaceCount(); interfaceIdx++) {
				UsbInterface intf = device.getInterface(interfaceIdx);
				if (intf.getInterfaceClass() == UsbReaderID.USB_SMART_CARD_INTERFACE_CLASS) {
					isValid = true;
					break;
				}
			}
		}

		return isValid;
	}
}
