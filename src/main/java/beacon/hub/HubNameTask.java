/*
 * Fetches the same device description XML as DeviceDetailsTask but keeps only the friendlyName
 * text, and reports it to a DeviceNameCallback on the main thread. fetchHubName wraps the outcome
 * in a HubSessionStatus. deliverHubName turns its connected flag and message into the callback's
 * arguments. Each request uses a new DefaultHttpClient with a 3-second connection timeout.
 */
package beacon.hub;

import android.os.AsyncTask;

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

import app.hub.HubSessionStatus;

/**
 * An asynchronous task to fetch hub name from beacon.
 */
public class HubNameTask extends AsyncTask {

  private final DeviceNameCallback callback;

  public HubNameTask(DeviceNameCallback callback) {
    this.callback = callback;
  }

  /**
   * Returns the last friendlyName text in the document, or empty when there is none or parsing
   * fails. A parse error discards any name already found.
   */
  private static String parseFriendlyName(String xml) {
    String currentTagName = "";
    String hubName = "";
    final String nameTag = "friendlyName";

    try {
      XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = parserFactory.newPullParser();
      parser.setInput(new StringReader(xml));
      int number = parser.getEventType();

      while (number != XmlPullParser.END_DOCUMENT) {
        currentTagName = parser.getName();
        if ((number == XmlPullParser.START_TAG)  && nameTag.equals(currentTagName)) {
          hubName = parser.nextText();
        }
        number = parser.next();
      }
      return hubName;
    } catch (XmlPullParserException xppe) {
      android.util.Log.w("BeaconRanger", "XmlPullParserException");
    } catch (java.io.IOException ioe) {
      android.util.Log.w("BeaconRanger", "IOException");
    }
    return "";
  }

  protected HubSessionStatus fetchHubName(String... urls) {
    // urls[0] is only the host; the scheme, port 55555 and path are fixed here.
    String url = "http://" + urls[0] + ":55555/device-details.xml";
    HubSessionStatus hubNameInfo;
    HttpClient httpClient = new DefaultHttpClient();
    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);

    try {
      HttpGet getRequest = new HttpGet(url);
      HttpResponse response = httpClient.execute(getRequest);
      int responseCode = response.getStatusLine().getStatusCode();
      // Codes above 300 and I/O failures give connected false with an empty message.
      if (responseCode > 300) {
        android.util.Log.w("BeaconRanger", "get session status request failed. response code = " + responseCode);
        hubNameInfo = new HubSessionStatus(false, "");
      } else {
        String jsonStatus = EntityUtils.toString(response.getEntity(), "utf-8");
        String hubName = parseFriendlyName(jsonStatus);
        android.util.Log.i("BeaconRanger", "name: " + hubName);
        // A reply without a friendlyName still counts as connected, with an empty name.
        hubNameInfo = new HubSessionStatus(true, hubName);
      }
    } catch (IOException e) {
      android.util.Log.i("BeaconRanger", "IOException when get hub name");
      hubNameInfo = new HubSessionStatus(false, "");
    }
    return hubNameInfo;
  }

  protected void deliverHubName(HubSessionStatus info) {
    // On failure the callback gets a null name rather than the empty message, so receivers must
    // handle null.
    if (!info.connected) {
      callback.onDeviceName(false, null);
    } else {
      callback.onDeviceName(true, info.message);
    }

  }

  @Override
  protected Object doInBackground(Object[] params) {
    return fetchHubName((String[])params);
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverHubName((HubSessionStatus)result);
  }
}
