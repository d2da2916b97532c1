/*
 * Records an Account.Logon analytics event only when the analytics feature flag is enabled for the
 * given store. It builds the event payload, stamps it with the current UTC time and stores the row
 * through CasContentResolverHelper.
 */
package com.pelvaro.client.Receiver.repository.casAnalytics;

import android.content.Context;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Constants;
import com.pelvaro.client.Receiver.FeatureFlag.FeatureFlagManager;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Util;

public class CasEventHandler {

	private final static String TAG = "CasEventHandler";
    public static void generateAccountLogonEvent(String storeId, String SRID) {
        try {
        	Context context = CitrixApplication.getInstance().getContext();
  		    //if the CAS event generation feature is ON
        	if(FeatureFlagManager.getInstance().IsFeatureEnabled(context.getString(R.string.rfandroid_analytics), storeId)  == Boolean.TRUE) {
                EventPayloadFormationHelper eventPayloadFormationHelper = EventPayloadFormationHelper.getInstance();
                CasContentResolverHelper casContentResolverHelper = new CasContentResolverHelper();
                String utcTimeStamp = Util.getTimeStampInUTC8601();
                String payload = eventPayloadFormationHelper.createEventSpecificPayload(Constants.CasEvents.ACCOUNTS_LOGON);
                // SRID is passed into the provider's StoreId column.
                casContentResolverHelper.addPayloadToProvider(SRID, utcTimeStamp, Constants.CasEvents.ACCOUNTS_LOGON, payload);
            }
        } catch(Exception e) {
            // Any failure, including the flag lookup, is logged here and not rethrown.
            Log.e(TAG, "Exception while generating the Account.Logon event "+ e.toString());
        }
    }
}
