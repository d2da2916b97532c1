/*
 * Starts the receiver app on the beacon by posting the ICA file. doInBackground Base64-encodes
 * param[1] into a JSON body under icafile and POSTs it to the app resource under the base URL in
 * param[0], using a client from HttpClientHelper with a 10 second connect timeout. onPostExecute
 * reports the Boolean outcome to the StartSessionCallback on the main thread.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.ssl.HttpClientHelper;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * <p>
 * AsyncTask to start a session
 * </p>
 */
public class StartSessionTask extends AsyncTask<String, Void, Boolean> {
	
    private static final String TAG = "BeaconRanger";

    private static final String START_SESSION_URL_POSTFIX = "/apps/com.pelvaro.Receiver";

    private Callbacks.StartSessionCallback mCallback;

    public StartSessionTask(final Callbacks.StartSessionCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... param) {
        // param[0] is the beacon base URL with scheme; the app path is appended directly.
        final String uri = param[0] + START_SESSION_URL_POSTFIX ;     	
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        final HttpClient client;
		try {
			// The plain port 55555 and the helper's HTTPS port go to the client builder; an
			// SSLFactoryException here fails the start before any request is sent.
			client = HttpClientHelper.getHttpClient(params, 55555, HttpClientHelper.getHttpsPort());
		} catch (SSLFactoryException e1) {
			e1.printStackTrace();
			return false;
		}
		JSONObject json = new JSONObject();
        try {
            HttpPost post = new HttpPost(uri);
            try {
                // Base64.DEFAULT wraps the output in lines, and JSONObject escapes those newlines
                // when the body is serialized.
                String iCAfileBase64 = Base64.encodeToString(param[1].getBytes("UTF-8"), Base64.DEFAULT);
                Log.i(TAG, "StartSessionTask.got ica file Base 64");
                json.put("icafile", iCAfileBase64);
            } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            StringEntity se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            post.setEntity(se);
            Log.i(TAG, "StartSessionTask.before execute post.");
            HttpResponse response = client.execute(post);
            // Any status above 300 fails the start; codes up to 300 are treated as success.
            if(response.getStatusLine().getStatusCode() > 300)  {
                Log.e(TAG, "post request to beacon failed.status code=" + response.getStatusLine().getStatusCode());
                return false;
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
            Log.i(TAG, "StartSessionTask.post success.");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success){
            mCallback.onStartSuccess();
        }else {
            mCallback.onStartFailure();
        }
    }
}
