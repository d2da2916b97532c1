/*
 * Polls the receiver app's status on the beacon and sorts it into running, not running or unknown.
 * doInBackground obtains the heartbeat HTTP client from HttpClientHelper, GETs the app resource
 * under the base URL, and pulls the text of the state element out of the XML. onPostExecute then
 * calls exactly one GetSessionStatusCallback method on the main thread. HeartbeatTimerTask starts
 * one of these tasks on each timer run.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.asynctasks.result.GetSessionStatusResult;
import com.pelvaro.client.pasdk.beacon.ssl.HttpClientHelper;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>
 * AsyncTask to get session status
 * </p>
 */
public class GetSessionStatusTask extends AsyncTask<String, Void, GetSessionStatusResult> {
    private static final String TAG = "BeaconRanger";

    private Callbacks.GetSessionStatusCallback mCallback;
    private static final String GETSTATUS_URL_POSTFIX = "/apps/com.pelvaro.Receiver";
    /**
     * Compared ignoring case, so Running and RUNNING also count.
     */
    private static final String PI_STATUS = "running";
    public GetSessionStatusTask(Callbacks.GetSessionStatusCallback callback) {
        mCallback = callback;
    }

    @Override
    protected GetSessionStatusResult doInBackground(String... param) {
        // param[0] is a full base URL including the scheme, unlike the host-only name and SSL
        // lookups.
        final String uri = param[0] + GETSTATUS_URL_POSTFIX;
        final HttpClient client ;
		try {
			// Failure to build the client is reported like a failed request, so the callback sees
			// onGetFailure.
			client = HttpClientHelper.getHttpClientForHeartbeat();
		} catch (SSLFactoryException e1) {
			e1.printStackTrace();
			return new GetSessionStatusResult(false, "");
		}

        try {
            HttpGet get = new HttpGet(uri);
            HttpResponse response = client.execute(get);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode > 300) {
                Log.w(TAG, "get session status request failed. response code = " + responseCode);
                return new GetSessionStatusResult(false, "");
            }
            HttpEntity entity = response.getEntity();
            // The body is read into a string before the entity is consumed, so releasing the
            // content cannot cut off the data being parsed.
            String xmlData = EntityUtils.toString(entity, "utf-8");
            if (entity != null) {
                entity.consumeContent();
            }

            String status = getStatus(xmlData);
            Log.i(TAG, "GetSessionStatusTask.get status success. status: " + status);
            // An empty status from a parse failure still counts as success and leads to
            // onNotRunning.
            return new GetSessionStatusResult(true, status);
        } catch (IOException e) {
            Log.i(TAG, "IOException when get status");
            return new GetSessionStatusResult(false, "");
        }
    }

    @Override
    protected void onPostExecute(GetSessionStatusResult result) {
        if(!result.statusGot){
            mCallback.onGetFailure();
        }else {
            if(result.status.equalsIgnoreCase(PI_STATUS)) {
                mCallback.onRunning();
            } else {
                mCallback.onNotRunning();
            }
        }
    }

    /**
     * Returns the text of the last state start tag, so <app><state>running</state></app> gives
     * running; the empty string comes back when the tag is missing or the XML cannot be read.
     */
    private static String getStatus(String xmlData) {
        String status = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xmlData));
            int eventType = xpp.getEventType();

            String tag = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                tag = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("state".equals(tag)) {
                            status = xpp.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = xpp.next();
            }
            return status;
        } catch (XmlPullParserException e) {
            Log.w(TAG, "XmlPullParserException");
        } catch (IOException e) {
            Log.w(TAG, "IOException");
        }
        return "";
    }
}
