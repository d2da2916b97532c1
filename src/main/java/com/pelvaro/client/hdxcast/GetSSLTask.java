/*
 * Background task that fetches a device's details XML over plain HTTP and reports the text of its
 * SSL element through a GetSSLCallback. The host comes in as the first parameter, and port 55555
 * plus the details path are appended to it. Any failure reaches the callback as false with the
 * out-of-range port "65536".
 */
package com.pelvaro.client.hdxcast;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetSSLTask extends AsyncTask<String, Void, GetSSLResult> {
    private static final String TAG = "HubScreen";

    private static final String GETNAME_URL_PREFIX = ":55555/device-details.xml";
    private final AsyncTaskCallbacks.GetSSLCallback mCallback;

    public GetSSLTask(AsyncTaskCallbacks.GetSSLCallback cb) {
    	mCallback = cb;
	}

    @Override
    protected GetSSLResult doInBackground(String... param) {
        String uri = "http://" + param[0] + GETNAME_URL_PREFIX;

        HttpClient httpClient = new DefaultHttpClient();
        // The 3000 ms limit applies to opening the connection; no read timeout is set here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);

        try {
            HttpGet httpGet = new HttpGet(uri);

            HttpResponse httpResponse = httpClient.execute(httpGet);

            int responseCode = httpResponse.getStatusLine().getStatusCode();
            // Status codes above 300 are reported as failure with the invalid port, and the body
            // is not parsed.
            if (responseCode > 300) {
                Log.w(TAG, "get session status request failed. response code = " + responseCode);
                return new GetSSLResult(false, GetSSLResult.INVALID_PORT);
            }

            String xmlData = EntityUtils.toString(httpResponse.getEntity(), "utf-8");

            // A body with no SSL element, or bad XML, gives an empty string yet still counts as
            // success, so the callback receives true with "".
            String ret = getSSLEnabled(xmlData);
            Log.i(TAG, "ssl port: " + ret);
            return new GetSSLResult(true, ret);
        } catch (IOException e) {
            Log.i(TAG, "IOException when get ssl info");
            return new GetSSLResult(false, GetSSLResult.INVALID_PORT);
        }

    }

    @Override
    protected void onPostExecute(GetSSLResult result) {
        // On failure the callback always gets INVALID_PORT, whatever port text the result held.
        if (!result.success) {
            mCallback.onComplete(false, GetSSLResult.INVALID_PORT);
        } else {
        	mCallback.onComplete(true, result.sslPort);
        }
    }

    /**
     * Keeps the text of the last SSL element seen, trimmed; for example "<SSL> 443 </SSL>" gives
     * "443". Parse or read errors give "".
     */
    private static String getSSLEnabled(String xmlData) {
        String strSSLEnabled = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlData));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("SSL".equals(nodeName)) {
                        strSSLEnabled = parser.nextText();
                    }
                    break;
                }

                eventType = parser.next();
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
