/*
 * Fetches a device's details XML over plain HTTP and reports its friendlyName value.
 * doInBackground builds the URL from a host, downloads the body and parses it with getName;
 * onPostExecute then calls the GetNameCallback on the main thread. A status above 300 or an
 * IOException becomes a failed result, which reaches the callback as false with a null name.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.asynctasks.result.GetNameResult;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>
 * AsyncTask to get name info from the beacon
 * </p>
 */
public class GetNameTask extends AsyncTask<String, Void, GetNameResult> {
    private static final String TAG = "BeaconRanger";

    /**
     * Appended directly after the host given as param[0], so that host must carry no scheme or
     * port of its own.
     */
    private static final String GETNAME_URL_PREFIX = ":55555/device-details.xml";

    private final Callbacks.GetNameCallback mCallback;

    public GetNameTask(final Callbacks.GetNameCallback cb) {
        mCallback = cb;
    }

    @Override
    protected GetNameResult doInBackground(String... param) {
        final String uri = "http://" + param[0] + GETNAME_URL_PREFIX;
        final HttpClient client = new DefaultHttpClient();
        // Only connecting is bounded, at 3000 ms; no read timeout is set here.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
        try {
            HttpGet get = new HttpGet(uri);
            HttpResponse response = client.execute(get);
            int responseCode = response.getStatusLine().getStatusCode();
            // Codes up to 300 are treated as success and parsed; anything higher ends the task
            // with an empty name.
            if (responseCode > 300) {
                Log.w(TAG, "get session status request failed. response code = " + responseCode);
                return new GetNameResult(false, "");
            }
            HttpEntity entity = response.getEntity();
            String xmlData = EntityUtils.toString(entity, "utf-8");
            String name = getName(xmlData);
            Log.i(TAG, "name: " + name);
            return new GetNameResult(true, name);
        } catch (IOException e) {
            Log.i(TAG, "IOException when stop session");
            return new GetNameResult(false, "");
        }
    }

    @Override
    protected void onPostExecute(GetNameResult result) {
        // A failed result hands the callback null rather than the empty string stored in it.
        if(!result.status) {
            mCallback.onComplete(false, null);
        } else {
            mCallback.onComplete(true, result.name);
        }
    }

    /**
     * Walks the XML event stream and keeps the text of the last friendlyName start tag, so
     * <d><friendlyName>Lab</friendlyName></d> gives Lab. A missing tag, or any parse or read
     * error, yields the empty string.
     */
    private static String getName(String xmlData) {
        String name = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlData));
            int eventType = xpp.getEventType();

            String tag = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for non-tag events, which the string comparison below
                // tolerates.
                tag = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("friendlyName".equals(tag)) {
                            // nextText leaves the parser on the matching end tag, so the next()
                            // call below moves past it.
                            name = xpp.nextText();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = xpp.next();
            }
            return name;
        } catch (XmlPullParserException e) {
            Log.w(TAG, "XmlPullParserException");
        } catch (IOException e) {
            Log.w(TAG, "IOException");
        }
        return "";
    }
}
