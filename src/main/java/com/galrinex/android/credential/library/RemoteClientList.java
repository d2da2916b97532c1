/*
 * Callback list that handles a dead client process by first unregistering the client through the
 * owning IPCInterfacePcsc, under its lock, and then running the base death handling.
 */
package com.galrinex.android.credential.library;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.galrinex.android.pcsc.IRemotePcscClientCallback;

public class RemoteClientList extends RemoteCallbackList<IRemotePcscClientCallback>
{
	IPCInterfacePcsc ipc;
	
	@Override
    public void onCallbackDied(IRemotePcscClientCallback cb, Object cookie) {
    	try {
			// The exception is declared by the interface and ignored, so the base handler still
			// runs.
			ipc.unregisterServiceCallback(cb);
		} catch (RemoteException e)
		{
		}
        super.onCallbackDied(cb, cookie);
    }
	
	RemoteClientList(IPCInterfacePcsc ipc)
	{
		this.ipc = ipc;
	}
}
