/*
 * Background task that asks a device over HTTP for the state of an app and reports it through a
 * GetAppStatusCallback. doInBackground appends the app path to the base address, fetches the reply
 * with the shared heartbeat client and pulls the text of its "state" element out of the XML.
 * onPostExecute then calls exactly one callback method: failure when nothing was fetched, running
 * when the state matches "running" ignoring case, otherwise not running.
 */
package com.pelvaro.client.hdxcast;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.HttpClientHelper;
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

public class GetAppStatus extends AsyncTask<String, Void, GetAppStatusResult> {
    private static final String TAG = "HubScreen";

    private static final String GETSTATUS_URL_POSTFIX = "/apps/com.pelvaro.DisplayConnector";

    private static final String PI_STATUS = "running";

    private AsyncTaskCallbacks.GetAppStatusCallback mCallback = null;

    public GetAppStatus(AsyncTaskCallbacks.GetAppStatusCallback callback) {
        super();

        mCallback = callback;
    }

    @Override
    protected GetAppStatusResult doInBackground(String... param) {
        // Only the first parameter is read; the app path is appended to it as is.
        String uri = param[0] + GETSTATUS_URL_POSTFIX;

        HttpClient httpClient = null;
        try {
            // If the client cannot be built, failure is reported without sending any request.
            httpClient = HttpClientHelper.getClientForHB();
        } catch (SSLFactoryException e1) {
            e1.printStackTrace();
            return new GetAppStatusResult(false, "");
        }

        try {
            HttpGet httpGet = new HttpGet(uri);

            HttpResponse httpResponse = httpClient.execute(httpGet);

            int responseCode = httpResponse.getStatusLine().getStatusCode();
            // Status codes above 300 count as failure; the empty status is never examined because
            // statusGot is false.
            if (responseCode > 300) {
                Log.w(TAG, "get app status request failed. response code = "
                        + responseCode);
                return new GetAppStatusResult(false, "");
            }

            HttpEntity entity = httpResponse.getEntity();
            String xmlData = EntityUtils.toString(entity, "utf-8");
            if (entity != null) {
				entity.consumeContent();
			}

            // A reply with no state element, or with XML that fails to parse, gives an empty
            // status; this still counts as fetched, so it ends in onNotRunning rather than
            // onGetFailure.
            String status = getStatus(xmlData);
            Log.i(TAG, "GetAppStatusResult.get status success. status: "
                    + status);
            return new GetAppStatusResult(true, status);
        } catch (IOException e) {
            Log.i(TAG, "IOException when get status");
            return new GetAppStatusResult(false, "");
        }

    }

    @Override
    protected void onPostExecute(GetAppStatusResult result) {
        if (!result.statusGot) {
            mCallback.onGetFailure();
        } else {
            // The match ignores case, so "Running" and "RUNNING" both count as running.
            if (result.status.equalsIgnoreCase(PI_STATUS)) {
                mCallback.onRunning();
            } else {
                mCallback.onNotRunning();
            }
        }
    }

    /**
     * Walks every pull-parser event; if several state elements appear, the text of the last one
     * wins. Parse or read errors give "".
     */
    private static String getStatus(String xmlData) {
        String status = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlData));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("state".equals(nodeName)) {
                        status = parser.nextText();
                    }
                    break;
                }

                eventType = parser.next();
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
