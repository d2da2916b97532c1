/*
 * Saves one analytics event as a row through the Android content resolver, using the
 * application-wide context. The row holds a store id, an event name, a UTC timestamp and an
 * optional payload. Failures are only logged, so callers never learn whether the row was stored.
 */
package com.pelvaro.client.Receiver.repository.casAnalytics;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Constants;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

public class CasContentResolverHelper {
	
	/**
	 * Fixed target URI for every insert, pointing at the CasEventPayload table of the provider.
	 */
	private static Uri sContentUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");
	private static final String TAG = "ContentResolverHelper";
	
	/**
     * Inserts a new event data set into the event table of Cas Provider
     */
	public void addPayloadToProvider(@NonNull String storeId, @NonNull String utcTimeStamp, @NonNull Constants.CasEvents eventType,  @Nullable String casEventPayload)
	{
		
		ContentValues values = new ContentValues();
		values.put("StoreId", storeId);
		// The enum is stored as the string from Constants.eventName, not as the enum itself.
		values.put("EventType", Constants.eventName(eventType));
		values.put("TimeStamp", utcTimeStamp);
		values.put("Payload", casEventPayload);
		
		try
		{
			Context context = CitrixApplication.getInstance().getContext();
			Uri resUri = context.getContentResolver().insert(sContentUri, values);
		
			// A null result means the provider did not accept the row, so all of its values are
			// logged.
			if(resUri == null)
			{
				Log.e(TAG,"Insertion failed, Values to be inserted : Store Id "+storeId+", EventType : "+Constants.eventName(eventType)+", TimeStamp : "+ utcTimeStamp+", Payload : "+casEventPayload);
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}
	
}
