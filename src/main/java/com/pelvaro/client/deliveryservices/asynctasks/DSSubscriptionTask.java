/*
 * Runs a subscribe or unsubscribe request for one stored application in the background and turns
 * its outcome into a task status. doInBackground reads the application's subscription URL from the
 * profile database. It then sends the update through ResourcesClient.Subscribe, using the HTTP
 * client and device id held by the ProfileData given at construction. handleSubscriptionResult
 * then writes a returned subscription state back to the same database row. Failures are recorded
 * on the returned DSSubscriptionResult as a stored exception plus a status code rather than
 * thrown, so callers read asyncTaskResult to learn what happened.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSSubscriptionParams;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSubscriptionResult;
import com.pelvaro.client.deliveryservices.resources.ResourcesClient;
import com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects.SubscriptionUpdateDto;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;

/*
 * Implements async task to perform resource subscription(s)
 */
public class DSSubscriptionTask extends IAsyncTask.DefaultDelegate<DSSubscriptionParams, Void, DSSubscriptionResult> {

	private static final String TAG = "DSSubscriptionTask";

	public final static String UpdateTypeUnsubscribe = "unsubscribe";
	public final static String UpdateTypeSubscribe = "subscribe";
	public final static String UpdateModeMerge = "merge";

	/**
	 * Supplies the HTTP client and device id for every request this task sends; it is set once at
	 * construction.
	 */
	private final ProfileData m_profileData;

	public DSSubscriptionTask(ProfileData profileData) {
		m_profileData = profileData;
	}

	/*
	 * Performs the actual work in the background
	 */
	@Override
	public DSSubscriptionResult doInBackground(IAsyncTask<DSSubscriptionParams, Void, DSSubscriptionResult> thisTask, DSSubscriptionParams... params) {
		
		long timeStart = System.currentTimeMillis();
		// Only the first parameter set is used and any further ones are ignored; an empty array
		// would throw here.
		DSSubscriptionParams subscriptionParams = params[0];
		Log.d(TAG, "doInBackground entry. AppRowId = " + subscriptionParams.appRowId + " updateType = " + subscriptionParams.updateType + " updateMode = " + subscriptionParams.updateMode);
		
		//
		//Obtain the profile database and retrieve subscription url from the profile db
		//
		ProfileDatabase profileDb = ProfileDatabase.obtainProfileDatabase(subscriptionParams.context);
		
		// The cursor and the database handle are closed and released before the network call, so
		// no database resource is held while the request runs.
		Cursor cursor = profileDb.getApplicationCursor(subscriptionParams.appRowId);
		String subscriptionUrl = null;
		
		// When no row matches appRowId the URL stays null, and the empty check below turns that
		// into StatusErrorOther without sending any request.
		if (cursor.moveToFirst() == true) {
			subscriptionUrl = cursor.getString(cursor.getColumnIndex("dsSubscriptionUrl"));
		} else {
			Log.e(TAG, "Subscription URL for this subscription could not be found");
		}
		
		cursor.close();
		ProfileDatabase.releaseProfileDatabase(profileDb);
		
        DSSubscriptionResult result = new DSSubscriptionResult();
        
		if (!TextUtils.isEmpty(subscriptionUrl)) {
			// Only the update type and mode from the parameters go into the request body; the
			// third argument is passed as null.
			SubscriptionUpdateDto updateDto = new SubscriptionUpdateDto(subscriptionParams.updateType, subscriptionParams.updateMode, null);
			try {
				// Subscribe fills result with a subscription or a conflict response, which
				// handleSubscriptionResult then maps to a status and persists.
				ResourcesClient.Subscribe(subscriptionParams.resourcesServiceUrl,
						m_profileData.m_httpClient, subscriptionUrl, subscriptionParams.resourcesToken,
						m_profileData.m_dsInfo.deviceMgmtInfo.deviceId, updateDto, subscriptionParams.agAuthInfo, result);
				handleSubscriptionResult(subscriptionParams.context, subscriptionParams.appRowId, result);
			} catch (ClientProtocolException cpe) {
				Throwable cause = cpe.getCause(); 
				if (cause instanceof CircularRedirectException) {
					Log.v(TAG, "CircularRedirectException  with message " + cause.getLocalizedMessage());
					// A redirect loop while going through an AG that rewrites URLs is reported as
					// an invalid AG cookie, so callers can treat it apart from a plain I/O
					// failure. Without AG, or with NoRewrite, it is just StatusIOException.
					if(subscriptionParams.agAuthInfo.bUsingAG && subscriptionParams.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite){
						result.asyncTaskResult =AsyncTaskStatus.StatusErrorInvalidAGCookie;
					}else{
						result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
					}									
				} else {
					Log.v(TAG, "Caught ClientProtocolException");
					result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
				}
				cpe.printStackTrace();
				result.storeException(cpe);
			}
			catch (IllegalStateException ise) {
				result.storeException(ise);
				result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
			}
			catch (SSLException sslException) {
				result.storeException(sslException);
				// An SSL failure caused by the user refusing a certificate gets its own status, so
				// it can be told apart from other handshake errors.
				if(sslException.getCause() instanceof CertificateRejectedByUserException){
					Log.d(TAG, "Certificate rejected by user");
					result.asyncTaskResult = AsyncTaskStatus.StatusSSLCertificateRejected;
				}else{
					result.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
				}				
			}
			catch (IOException e) {
				result.storeException(e);
				result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
			}
			catch (TransformerException te) {
				result.storeException(te);
				result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
			}
			catch (ParserConfigurationException pce) {
				result.storeException(pce);
				result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
			}
			catch (URISyntaxException urise) {
				result.storeException(urise);
				result.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
			}
			catch (DeliveryServicesException e) {
				result.storeException(e);
				// DeliveryServicesException carries its own status code, which is passed through
				// unchanged.
				result.asyncTaskResult = e.getErrorCode();
			}
		} else {
			Log.e(TAG, "No URL found for this subscription");
			result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
		}

		Log.d(TAG, "Returning status = " + result.asyncTaskResult + " time taken = " + (System.currentTimeMillis() - timeStart) + " ms");
        return result;
	}

    /**
     * Maps the response held in result to a status. For a subscription response it also stores the
     * returned resource id, subscription id, state and derived favorite flag in the row appRowId.
     * If neither response is set, the status stays as it was when this method was called. Each
     * call obtains and releases its own database handle.
     */
    private void handleSubscriptionResult(Context context, int appRowId, DSSubscriptionResult result) {
        
        ProfileDatabase profileDb = ProfileDatabase.obtainProfileDatabase(context);
        
        if (result.subscriptionResponse != null) {
            Log.d(TAG, "Received subscription action response updating database. SubscriptionId = " + result.subscriptionResponse.resourceId + " subscription status = " + result.subscriptionResponse.status);
            
            // The favorite flag is derived from the reported subscription state, so the stored
            // flag follows what the server returned.
            boolean isFavorite = StoreFrontUtilities.isFavoriteBasedOnSubscriptionState(result.subscriptionResponse.status);
            profileDb.updateDsSubscriptionInfo(context, appRowId, result.subscriptionResponse.resourceId,
                                      result.subscriptionResponse.subscriptionId, result.subscriptionResponse.status, isFavorite);
            result.asyncTaskResult = AsyncTaskStatus.StatusSuccess;
            
        } else if (result.conflictResponse != null) {
            Log.d(TAG, "Received conflict response with reason " + (result.conflictResponse.reason == null ? "null" : result.conflictResponse.reason));
            result.asyncTaskResult = AsyncTaskStatus.StatusSubscriptionFailed;
        }
        
        ProfileDatabase.releaseProfileDatabase(profileDb);
    }

}
