/*
 * Posts a base64-encoded payload as JSON to a fixed app path under a base URL on a background
 * thread, then parses the reply body as a WIDTHxHEIGHT resolution. doInBackground turns every
 * handled error into a failure StartAppResult, and onPostExecute then hands that result to one of
 * two callback methods.
 */
package com.pelvaro.client.hdxcast;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.HttpClientHelper;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StartAppTask extends AsyncTask<String, Void, StartAppResult> {
    private AsyncTaskCallbacks.StartAppTaskCallback mCallback;

    private static final String START_SESSION_URL_POSTFIX = "/apps/com.pelvaro.DisplayConnector";
    private static final String TAG = "HubScreen";

    public StartAppTask(AsyncTaskCallbacks.StartAppTaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected StartAppResult doInBackground(String... params) {
        // execute must be given at least two strings: params[0] is the base URL the fixed path is
        // appended to, and params[1] is the payload text.
        String urlstring = params[0] + START_SESSION_URL_POSTFIX;
        HttpParams httpParamsForTimeout = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        HttpConnectionParams.setConnectionTimeout(httpParamsForTimeout,
                10 * 1000);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParamsForTimeout, 5 * 60 * 1000);
        HttpClient httpClient;
        try {
            // The timeout params and the literal 55555 are passed unchanged with the helper's
            // HTTPS port; if the client cannot be built, no request is sent.
            httpClient = HttpClientHelper.getHttpClient(httpParamsForTimeout,
                    55555,
                    HttpClientHelper.getHttpsPort());
        } catch (SSLFactoryException e) {
            e.printStackTrace();
            return StartAppResult.failureResult("SSLFactoryException");
        }

        JSONObject currentJson = new JSONObject();
        try {
            HttpPost httpRequest = new HttpPost(urlstring);
            byte[] data;
            // The payload is encoded as UTF-8 and then as base64 with default flags under the key
            // data; if either step throws, the exception is only printed and an object without
            // that key is still posted.
            try {
                data = params[1].getBytes("UTF-8");
                String base64_as_data = Base64.encodeToString(data,
                        Base64.DEFAULT);
                currentJson.put("data", base64_as_data);
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
            StringEntity se = new StringEntity(currentJson.toString());
            se.setContentType(new BasicHeader("Content-Type",
                    "application/json"));
            httpRequest.setEntity(se);
            HttpResponse response = httpClient.execute(httpRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status above 300 ends in a failure result, so 300 itself counts as success; the
            // actual code appears only in the log.
            if (statusCode > 300) {
                Log.e(TAG, "post request to beacon failed.status code="
                        + response.getStatusLine().getStatusCode());
                return StartAppResult.failureResult("socket timeout");
            }
            String maxResolution = EntityUtils.toString(response.getEntity());
            if (maxResolution == null) {
                return StartAppResult.failureResult("no resolution got.");
            }

            Log.i(TAG, "maxResolution from pi is " + maxResolution);
            if (!maxResolution.contains("x")) {
                return StartAppResult.failureResult("invalid resolution");
            }
            // A body of 1920x1080 splits into 1920 and 1080; 1920x1080x60 gives three parts and
            // 1920x gives one, so both are rejected.
            String[] widthHeight = maxResolution.split("x");
            if (widthHeight.length != 2) {
                return StartAppResult.failureResult("invalid resolution");
            }
            // Spaces around each part are trimmed; a body like x1080 passes the length check, but
            // its empty first part makes parseInt throw, which is caught below.
            int width = Integer.parseInt(widthHeight[0].trim());
            int height = Integer.parseInt(widthHeight[1].trim());

            return new StartAppResult(true, width, height);
        } catch (IOException | NumberFormatException | ParseException
                | PatternSyntaxException e) {
            e.printStackTrace();
            return StartAppResult.failureResult(e.toString());
        }
    }

    @Override
    protected void onPostExecute(StartAppResult result) {
        // Runs on the main thread after doInBackground, so the callback can touch UI.
        if (result.success) {
            mCallback.onStartSuccess(result.maxWidth, result.maxHeight);
        } else {
            mCallback.onStartFailure(result.reason);
        }
    }

}
