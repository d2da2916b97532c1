/*
 * Stops the receiver app on the beacon by sending an HTTP DELETE to its run resource under the
 * given base URL. The client comes from HttpClientHelper with a 10 second connect timeout, and the
 * Boolean result reaches the StopSessionCallback from onPostExecute on the main thread.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.ssl.HttpClientHelper;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * <p>
 * AsyncTask to stop an existing session
 * </p>
 */
public class StopSessionTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "BeaconRanger";

    private static final String STOP_SESSION_URL_POSTFIX = "/apps/com.pelvaro.Receiver/run";

    private Callbacks.StopSessionCallback mCallback;

    public StopSessionTask(final Callbacks.StopSessionCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... param) {
        // param[0] is the beacon base URL, which is given the suffix
        // "/apps/com.pelvaro.Receiver/run".
        final String uri = param[0] + STOP_SESSION_URL_POSTFIX;
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        final HttpClient client;
		try {
			// Uses the same ports as the start request; if the client cannot be built, no DELETE
			// is sent and the stop is reported as failed.
			client = HttpClientHelper.getHttpClient(params, 55555, HttpClientHelper.getHttpsPort());
		} catch (SSLFactoryException e1) {
			e1.printStackTrace();
			return false;
		}
        try {
            HttpDelete delete = new HttpDelete(uri);
            HttpResponse response = client.execute(delete);
            int responseCode = response.getStatusLine().getStatusCode();

            // The entity is consumed before the status is judged, so the content is released on
            // both success and failure.
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
            // Codes up to and including 300 count as a successful stop.
            if (responseCode > 300) {
                Log.w(TAG, "stop session request failed. response code = " + responseCode);
                return false;
            } else {
                Log.i(TAG, "stop request is sent successfully.");
            }
            return true;
        } catch (IOException e) {
            Log.i(TAG, "IOException when stop session");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success){
            mCallback.onStopSuccess();
        }else {
            mCallback.onStopFailure();
        }
    }
}
