package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.pasdk.beacon.HubSession;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.PromptResponse.PromptResponseType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Controller class for dialog. All the logics related to the dialog should go
 * into this class
 * Note:- Controller shall not be bogged down with the UI components rather it
 * should have most of the logics executed here
 */
public class DialogController {

    private static final String TAG = "BeaconRanger";
    private static final int TIMEOUT_FOR_USER_DIALOG = 300; //5 minutes
    private final Context mContext;
    private final LayoutInflater mInflater;
    private volatile PromptResponseType mResponse;

    /**
     * Initialize the controller class for dialog
     *
     * @param context
     *            - android application context
     * @param inflater The LayoutInflater object that can be used to inflate any views in the dialog
     */
    public DialogController(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
    }

    /**
     * Initialize and Prompt the Dialog
     *
     * @throws UntrustedHubException if the user does not trust the hub or does not answer in time
     */
    public void promptUser() throws UntrustedHubException {
        final CountDownLatch latch = new CountDownLatch(1);
        CertHandle cardHandle = new CertHandle(mContext, mInflater, new IResponse() {
            @Override
            public void receiveResponse(PromptResponseType response) {
                mResponse = response;
                latch.countDown();
            }
        });

         boolean result;
        try {
            result = latch.await(TIMEOUT_FOR_USER_DIALOG, TimeUnit.SECONDS);
			if (!result) {
                Log.w(TAG, "Timeout Occurred while getting user response");
            }
			final SharedPreferences settings = HubSession.getActivity().getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS);
        	final Set<String> certSuiteTest = settings.getStringSet("trusted_hub", new HashSet<String>());
        	final HashSet<String> mutableSuite = new HashSet<String>(certSuiteTest);
        	if(mResponse == null || mResponse == PromptResponseType.USER_CANCEL) {
        		Log.i(TAG, "user doesn't trust the cert");
	            throw new UntrustedHubException("untrusted hub");
	        } else {
	        	Log.i(TAG, "user trusts the cert");
	        	HubSession.getSslInfo().trusted = true;    	
		    	if(mResponse == PromptResponseType.USER_OK) {
		    	    // Trim the stored set down to 512 entries once it reaches 1024
		    	    while(mutableSuite.size() >= 1024) {
		    	    	Iterator<String> iter = mutableSuite.iterator();
		    	    	while(iter.hasNext() && mutableSuite.size() > 512) {
		    	    		iter.next();
		    	    		iter.remove();
		    	    	}    	    	
		    	    }    	    
		    	    mutableSuite.add(HubSession.getSslInfo().uuid);      
		    	    settings.edit().putStringSet("trusted_hub", mutableSuite).apply();
		    	} else if (mResponse == PromptResponseType.USER_NETUAL) {
		    		// Trusted without being stored in the preferences
		    		HubSession.getSslInfo().trusted = true;
		    	}
	        }
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			throw new UntrustedHubException("untrusted hub");
		} finally {
			cardHandle.dismiss();
		}
    }
}
