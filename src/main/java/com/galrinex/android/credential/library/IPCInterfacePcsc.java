/*
 * Binder object that PC/SC clients call into. It reports the reader interfaces the service
 * supports, keeps the registered client callbacks, and pushes reader attach and detach events to
 * them. For each client it picks the callback form from the client's version, which stores the
 * major version in the top byte. Versions 3 up to below 6 get the name-and-type calls, 6 and above
 * get the V2 calls with full descriptions, and anything lower only produces a log warning.
 * Registration rejects clients below version 4. Broadcasts and registration changes are
 * synchronized on this object.
 */
package com.galrinex.android.credential.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageManager.PackageInfoFlags;
import android.os.RemoteException;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;
import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.type.IFDHandlerInitialization;
import com.galrinex.android.pcsc.type.IFDHandlerStateNotification;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.ReaderID;
import com.galrinex.android.pcsc.type.VendorDescription;

import java.util.ArrayList;
import java.util.List;

// This class allows clients of the service to know when a reader has been attached/detached
// and read smart card reader details
public class IPCInterfacePcsc extends IRemotePcscService.Stub implements IFDHandlerStateNotification, LogTag
{
	private static final String ObjName = "IPCInterfacePcsc::";
	
	/**
	 * The major version sits in bits 24 to 31, so 3<<24 = 50331648, 4<<24 = 67108864 and 6<<24 =
	 * 100663296. A client reporting 0x05020000 falls in the range from version 3 up to below 6.
	 */
	private static final int CLIENT_VERSION_3 = 3 << 24;
	private static final int CLIENT_VERSION_4 = 4 << 24;
	private static final int CLIENT_VERSION_5 = 5 << 24;
	private static final int CLIENT_VERSION_6 = 6 << 24;

	/**
	 * Stays -1 if the package lookup in the constructor fails.
	 */
	private int serviceVersion = -1;
	
	RemoteClientList clients = null;

	private ArrayList<IFDHandlerInitialization> supportedIFDHandlers;

	public IPCInterfacePcsc(Context context, ArrayList<IFDHandlerInitialization> supportedIFDHandlers)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageInfoFlags.of(0));
			// The long version code is cast to int, so any bits above the low 32 are dropped.
			serviceVersion = (int)packageInfo.getLongVersionCode();
		}
		catch (NameNotFoundException e)
		{
		}
		
		this.supportedIFDHandlers = supportedIFDHandlers;
		// The list keeps a reference back to this object so that a dying client is unregistered
		// through the synchronized method.
		clients = new RemoteClientList(this);
	}
	
	@Override
	public List<InterfaceDescription> interfaces() throws RemoteException
	{
		List<InterfaceDescription> interfaces = new ArrayList<>();
		
		for (IFDHandlerInitialization reader : supportedIFDHandlers)
			interfaces.add(new InterfaceDescription(reader.name(), reader.type(), null, reader.isWireless(), reader.isEmbedded()));
		
		return interfaces;
	}
	
	@Override
	public synchronized void notifyClientsOfAttachment(final InterfaceDescription reader, final VendorDescription vendorDescription)
	{
		// beginBroadcast returns the client count, and the post-decrement walks the indices from
		// last to first. With 3 clients the indices are 2, 1 and 0.
		int broadcastItems = clients.beginBroadcast();
		int clientVersion;
		
		while (broadcastItems-- > 0)
		{
			try
			{
				// clientVersion is a remote call made on every client at every event.
				clientVersion = clients.getBroadcastItem(broadcastItems).clientVersion();
				if ((clientVersion >= CLIENT_VERSION_3) && (clientVersion < CLIENT_VERSION_6))
					clients.getBroadcastItem(broadcastItems).readerAttached(reader.friendlyName, reader.interfaceName);
				else if (clientVersion >= CLIENT_VERSION_6)
					clients.getBroadcastItem(broadcastItems).readerAttachedV2(reader, vendorDescription);
				else
					Log.w(TAG, ObjName + "notifyClientsOfAttachment Client library is older and does not support reader attachment notification");
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				// A RemoteException from one client ends the loop, so clients at lower indices
				// miss this event. finishBroadcast still runs because the exception is caught.
				break;
			}
		}
		// Each beginBroadcast must be matched by a finishBroadcast before the next broadcast can
		// begin.
		clients.finishBroadcast();
	}

	@Override
	public synchronized void notifyClientsOfDetachment(final InterfaceDescription reader)
	{
		int broadcastItems = clients.beginBroadcast();
		int clientVersion;
		
		while (broadcastItems-- > 0)
		{
			try
			{
				clientVersion = clients.getBroadcastItem(broadcastItems).clientVersion();
				if ((clientVersion >= CLIENT_VERSION_3) && (clientVersion < CLIENT_VERSION_6))
					clients.getBroadcastItem(broadcastItems).readerDetached(reader.friendlyName, reader.interfaceName);
				else if (clientVersion >= CLIENT_VERSION_6)
					clients.getBroadcastItem(broadcastItems).readerDetachedV2(reader);
				else
					Log.w(TAG, ObjName + "notifyClientsOfDetachment Client library is old and does not support reader detachment notification");
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				// As with attachment, one failing client stops delivery to the remaining lower
				// indices.
				break;
			}
		}
		clients.finishBroadcast();
	}

	@Override
	public synchronized void registerServiceCallback(IRemotePcscClientCallback cb) throws RemoteException
	{
		// The version is read from the client by a remote call. A client below 4 gets a
		// RemoteException back and is never added to the list.
		if (cb.clientVersion() < CLIENT_VERSION_4)
		{
			Log.e(TAG, "An app is using an version of androidpcscliteclient.jar older that 4.0 which is not supported by this version of Android PC/SC-Lite Service");
			throw new RemoteException();
		}

		// Only clients added here receive the attach and detach broadcasts.
		clients.register(cb);
	}

	@Override
	public void requestStateOfReaders(IRemotePcscClientCallback cb) throws RemoteException
	{
		// This method is not synchronized and does not need the callback to be registered. It
		// sends one attached or detached message per supported handler, to this caller only.
		int clientVersion = cb.clientVersion();
		for (IFDHandlerInitialization reader : supportedIFDHandlers)
		{
			if (reader.isAttached())
			{
				if ((clientVersion >= CLIENT_VERSION_3) && (clientVersion < CLIENT_VERSION_6))
					cb.readerAttached(reader.name(), reader.type());
				else if (clientVersion >= CLIENT_VERSION_6)
				{
					// For V2 clients, the vendor details come from the reader's ID, and the
					// product also fills the interface description.
					ReaderID readerID = reader.ID();
					VendorDescription vendorDescription = new VendorDescription(readerID.product(), readerID.manufacturer(), readerID.serialNumber());
					cb.readerAttachedV2(new InterfaceDescription(reader.name(), reader.type(), readerID.product(), reader.isWireless(), reader.isEmbedded()), vendorDescription);
				}
				else
					Log.w(TAG, ObjName + "requestStateOfReaders Client library is older and does not support reader attachment notification");
			}
			else
			{
				if ((clientVersion >= CLIENT_VERSION_3) && (clientVersion < CLIENT_VERSION_6))
					cb.readerDetached(reader.name(), reader.type());
				else if (clientVersion >= CLIENT_VERSION_6)
					cb.readerDetachedV2(new InterfaceDescription(reader.name(), reader.type(), null, reader.isWireless(), reader.isEmbedded()));
				else
					Log.w(TAG, ObjName + "requestStateOfReaders Client library is older and does not support reader detachment notification");
			}
		}
	}

	@Override
	public int serviceVersion() throws RemoteException
	{
		return serviceVersion;
	}
	
	@Override
	public synchronized void unregisterServiceCallback(IRemotePcscClientCallback cb) throws RemoteException
	{
		// Also reached from RemoteClientList when a client's process dies.
		clients.unregister(cb);
	}
}
