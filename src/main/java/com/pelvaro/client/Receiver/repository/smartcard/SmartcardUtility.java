/*
 * Probes whether the BAI service is present by trying to bind a BtReader and, when the bind works,
 * releasing it at once.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import android.content.Context;

import com.galrinex.android.pcsclite.client.BtReader;

public class SmartcardUtility
{
	private static final SmartcardUtility INSTANCE = new SmartcardUtility();

	public static SmartcardUtility getInstance()
	{
		return INSTANCE;
	}

	public boolean isBAIServiceInstalled(Context context)
	{
		boolean result = false;
		BtReader aReader = createBtReaderInstance(context);
		//Query if BAI service is installed
		result = aReader.bindBtReader();
		// Unbind only after a bind that worked; the binding served only as a probe.
		if (result)
		{
			aReader.unbindBtReader();
		}
		return result;
	}

	/**
	 * A subclass can override this to supply its own BtReader.
	 */
	protected BtReader createBtReaderInstance(Context context){
		return new BtReader(context);
	}
}
