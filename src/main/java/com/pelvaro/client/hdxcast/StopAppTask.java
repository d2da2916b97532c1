/*
 * Sends an HTTP DELETE to a fixed run path under a base URL on a background thread to stop the
 * remote app. doInBackground reduces every outcome to a Boolean, and onPostExecute passes it to
 * one of two callback methods and logs it.
 */
package com.pelvaro.client.hdxcast;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.HttpClientHelper;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class StopAppTask extends AsyncTask<String, Void, Boolean> {
    private AsyncTaskCallbacks.StopAppTaskCallback mCallback;

    private static final String STOP_SESSION_URL_POSTFIX = "/apps/com.pelvaro.DisplayConnector/run";
    private static final String TAG = "HubScreen";

    public StopAppTask(AsyncTaskCallbacks.StopAppTaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] must be the base URL; only the connect timeout is set in these params.
        String urlstring = params[0] + STOP_SESSION_URL_POSTFIX;
        HttpParams httpParamsForTimeout = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParamsForTimeout,
                10 * 1000);

        HttpClient httpClient;
        try {
            // If the client cannot be built, false is returned without sending anything.
            httpClient = HttpClientHelper.getHttpClient(httpParamsForTimeout,
                    55555,
                    HttpClientHelper.getHttpsPort());
        } catch (SSLFactoryException e) {
            e.printStackTrace();
            return false;
        }
        try {
            HttpDelete httpDelete = new HttpDelete(urlstring);
            HttpResponse rp = httpClient.execute(httpDelete);
            int statusCode = rp.getStatusLine().getStatusCode();
            // The body is consumed before the status is checked, so the connection is released on
            // both the success and the failure path.
            HttpEntity entity = rp.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }

            // Status codes up to and including 300 count as stopped.
            if (statusCode <= 300) {
                Log.i(TAG, "stop request is sent successfully.");
                return true;
            } else {
                Log.w(TAG,
                        "stop session request failed. response code = "
                                + statusCode);
                return false;
            }
        } catch (IOException e) {
            // Network errors are logged without the exception detail and reported as failure.
            Log.i(TAG, "IOException when stop session");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Unboxing is safe because doInBackground never returns null.
        if (success) {
            mCallback.onStopSuccess();
        } else {
            mCallback.onStopFailure();
        }
        Log.i(TAG, "StopAppTask.onPostExecute.success?" + success);
    }
}
