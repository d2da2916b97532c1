/*
 * Fetches the same device details XML as the name lookup and reports the trimmed text of its SSL
 * element through a GetSSLCallback. doInBackground builds an HTTP URL from the host in param[0],
 * downloads and parses it, and onPostExecute relays the outcome on the main thread. On a status
 * above 300 or an IOException the callback gets false and the string 65536.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.asynctasks.result.GetSSLResult;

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
 * AsyncTask to get SSL info from the beacon
 * </p>
 */
public class GetSSLTask extends AsyncTask<String, Void, GetSSLResult> {
    private static final String TAG = "BeaconRanger";

    private static final String GETNAME_URL_PREFIX = ":55555/device-details.xml";

    private final Callbacks.GetSSLCallback mCallback;

    public GetSSLTask(final Callbacks.GetSSLCallback cb) {
        mCallback = cb;
    }

    @Override
    protected GetSSLResult doInBackground(String... param) {
        // param[0] is a bare host; the scheme is added here and port 55555 comes from the
        // constant.
        final String uri = "http://" + param[0] + GETNAME_URL_PREFIX;
        final HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
        try {
            HttpGet get = new HttpGet(uri);
            HttpResponse response = client.execute(get);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode > 300) {
                Log.w(TAG, "get session status request failed. response code = " + responseCode);
                // Failure results carry the string 65536 in place of a value read from the device.
                return new GetSSLResult(false, "65536");
            }
            HttpEntity entity = response.getEntity();
            String xmlData = EntityUtils.toString(entity, "utf-8");
            String sslPort = getSSLEnabled(xmlData);
            Log.i(TAG, "sslPort: " + sslPort);
            // Reported as success even when parsing failed and sslPort is empty, so the callback
            // must cope with an empty string.
            return new GetSSLResult(true, sslPort);
        } catch (IOException e) {
            Log.i(TAG, "IOException when Get SSL info");
            return new GetSSLResult(false, "65536");
        }
    }

    @Override
    protected void onPostExecute(GetSSLResult result) {
        if(!result.success) {
            mCallback.onComplete(false, "65536");
        } else {
            mCallback.onComplete(true, result.sslPort);
        }
    }

    /**
     * Keeps the text of the last SSL start tag and trims surrounding whitespace, so <SSL> 443
     * </SSL> gives 443; a missing tag gives the empty string, and so does a parse or read error.
     */
    private static String getSSLEnabled(String xmlData) {
        String strSSLEnabled = "";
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
                        if ("SSL".equals(tag)) {
                            // nextText leaves the parser on the end tag, so the loop's next()
                            // continues after the element.
                            strSSLEnabled = xpp.nextText();
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = xpp.next();
            }
            return strSSLEnabled.trim();
        } catch (XmlPullParserException e) {
            Log.w(TAG, "XmlPullParserException");
        } catch (IOException e) {
            Log.w(TAG, "IOException");
        }
        return "";
    }
}
