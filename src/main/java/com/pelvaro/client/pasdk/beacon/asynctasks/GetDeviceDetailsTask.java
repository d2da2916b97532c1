/*
 * Fetches a hub's device-details XML over HTTP on a background thread and turns it into a
 * HubDevice, which is handed to a callback. doInBackground requests the document from port 55555
 * of the given host. It returns an inaccessible device when the status is above 300 or any
 * IOException occurs, and otherwise fills an accessible device through parseDeviceDetails. The
 * parser walks the pull events once, writing the name, UUID and SSL port straight into the device
 * and building the spec version from several tags. onPostExecute then reports the device's
 * accessible flag together with the device.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.HubDevice;
import com.pelvaro.client.pasdk.beacon.LogHelper;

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

public class GetDeviceDetailsTask extends AsyncTask<String, Void, HubDevice> {
    private static final String GETNAME_URL_PREFIX = ":55555/device-details.xml";
    private static final String XML_KEY_NAME = "friendlyName";
    private static final String XML_KEY_UDN = "UDN";
    private static final String XML_KEY_MAJOR = "major";
    private static final String XML_KEY_MINOR = "minor";
    private static final String XML_KEY_SPEC = "specVersion";
    private static final String XML_KEY_UND_PREFIX = "uuid:";
    private static final String XML_KEY_SSL = "SSL";

    private final Callbacks.GetDeviceDetailsCallback mCallback;
    private final LogHelper.ILogger logger;

    public GetDeviceDetailsTask(Callbacks.GetDeviceDetailsCallback callback, LogHelper.ILogger logger) {
        this.mCallback = callback;
        this.logger = logger;
    }

    @Override
    protected HubDevice doInBackground(String... ipAddress) {
        // get the hub name.
        String getNameUrl = "http://" + ipAddress[0] + GETNAME_URL_PREFIX;
        HttpClient client = new DefaultHttpClient();
        // The 3000 ms limit covers only opening the connection. A connect timeout surfaces as an
        // IOException and yields an inaccessible device.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
        HttpResponse response;
        try {
            response = client.execute(new HttpGet(getNameUrl));
            // Status codes up to and including 300 are treated as success and parsed.
            if (response.getStatusLine().getStatusCode() > 300) {
                logger.log(Log.WARN,"get session status request failed. response code = " + response.getStatusLine().getStatusCode());
                return HubDevice.inaccessibleDevice();
            }
            // UTF-8 is used only when the response declares no charset of its own.
            String xmlContent = EntityUtils.toString(response.getEntity(), "utf-8");
            HubDevice hubDevice = HubDevice.accessibleHubDevice();
            // Parse errors are logged inside parseDeviceDetails and not rethrown, so a malformed
            // document still returns an accessible device holding whatever fields were read before
            // the error.
            parseDeviceDetails(xmlContent, hubDevice);
            logger.log("GetDeviceDetailsTask.name=" + hubDevice.friendlyName +
                    ";specVersion=" + hubDevice.specVersion +
                    ";sslPort=" + hubDevice.sslPort +
                    ";uuid=" + hubDevice.uuid);
            return hubDevice;
        } catch (IOException e) {
            logger.log("IOException when get hub name");
            return HubDevice.inaccessibleDevice();
        }
    }

    @Override
    protected void onPostExecute(HubDevice device) {
        // Runs on the UI thread after doInBackground. The accessible flag is passed separately so
        // the callback can branch on it directly.
        mCallback.onComplete(device.accessible, device);
    }

    /**
     * Mutates device in place and returns nothing. Tags may come in any order, except that major
     * must precede minor for the version to read correctly.
     */
    private void parseDeviceDetails(String xmlContent, HubDevice device) {
        XmlPullParserFactory factory = null;
        XmlPullParser pullParser = null;
        StringBuilder specVerBuilder = new StringBuilder();

        try {
            factory = XmlPullParserFactory.newInstance();
            pullParser = factory.newPullParser();
            pullParser.setInput(new StringReader(xmlContent));

            int event = pullParser.getEventType();

            while( event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = pullParser.getName();
                        // Known tags map to small codes and anything else stays -1, so unknown
                        // elements match no case in the second switch and are skipped.
                        int ntag = -1;
                        switch (tagName) {
                            case XML_KEY_NAME: ntag = 4; break;
                            case XML_KEY_SPEC: ntag = 1; break;
                            case XML_KEY_MAJOR: ntag = 2;break;
                            case XML_KEY_MINOR: ntag = 3; break;
                            case XML_KEY_SSL: ntag = 0; break;
                            case XML_KEY_UDN: ntag = 5; break;
                        }

                        switch (ntag) {
                            case 2: {
                                // Only a TEXT event directly after the start tag is taken, so an
                                // empty element such as <major/> yields END_TAG and adds nothing.
                                if (pullParser.next() == XmlPullParser.TEXT) {
                                    specVerBuilder.append(pullParser.getText());
                                }
                            }
                            break;
                            case 3: {
                                if (pullParser.next() == XmlPullParser.TEXT) {
                                    // The dot is written before the minor text, so major 1
                                    // followed by minor 0 gives "1.0".
                                    specVerBuilder.append(".");
                                    specVerBuilder.append(pullParser.getText());
                                }
                            }
                            break;
                            case 1: {
                                // Text directly inside specVersion, often just whitespace before
                                // its children, is appended too and is later removed by the final
                                // trim.
                                if (pullParser.next() == XmlPullParser.TEXT) {
                                    specVerBuilder.append(pullParser.getText());
                                }
                            }
                            break;
                            case 4: {
                                // nextText leaves the parser on the matching END_TAG, and the
                                // loop's next() then moves past it.
                                device.friendlyName = pullParser.nextText().trim();
                            }
                             break;
                            case 5: {
                                device.uuid = pullParser.nextText().trim();
                                // For example, "uuid:abc" has the five-character prefix length cut
                                // off and becomes "abc".
                                if (device.uuid.contains(XML_KEY_UND_PREFIX)) {
                                    device.uuid = device.uuid.substring(XML_KEY_UND_PREFIX.length());
                                }
                            }
                            break;
                            case 0: {
                                device.sslPort = pullParser.nextText().trim();
                            }
                            break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }
                event = pullParser.next();
            }

            // Reached only when the whole document parses, so after an exception specVersion is
            // left unassigned.
            device.specVersion = specVerBuilder.toString().trim();
        } catch (XmlPullParserException e) {
            // Only the exception type is logged. The message and stack trace are dropped.
            logger.log(Log.WARN,"XmlPullParserException");
        } catch (IOException e) {
            logger.log(Log.WARN,"IOException");
        }
    }
}
