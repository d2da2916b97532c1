/*
 * Downloads a hub's device description XML from port 55555 of a given host on a background thread,
 * copies selected element texts into a BeaconConfig, and hands it to a HubNameCallback on the main
 * thread. fetchDeviceDetails creates the config as valid or invalid depending on the HTTP outcome.
 * parseDeviceXml then fills a valid one in place, and deliverResult passes its valid flag along
 * with it. A new DefaultHttpClient with a 3-second connection timeout is made for each request.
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

import app.scan.BeaconConfig;
import com.pelvaro.client.pasdk.beacon.LoggerFactory;

/**
 * An asynchronous task to fetch the device details from a hub.
 */
public class DeviceDetailsTask extends AsyncTask {

  private final HubNameCallback callback;
  private final LoggerFactory.Logger2 logger;

  public DeviceDetailsTask(HubNameCallback callback, LoggerFactory.Logger2 logger) {
    this.callback = callback;
    this.logger = logger;
  }

  /**
   * Fills config in place. On a parse error, fields set before the error keep their values and
   * prefix is left unassigned.
   */
  private void parseDeviceXml(String xml, BeaconConfig config) {
    final String nameTag = "friendlyName";
    final String verionTag = "specVersion";
    final String majorTag = "major";
    final String minorTag = "minor";
    final String uuidTag = "UDN";
    final String sslTag = "SSL";

    try {
      XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = parserFactory.newPullParser();
      parser.setInput(new StringReader(xml));
      int number = parser.getEventType();

      // Collects the text of major, minor and specVersion in document order. For a specVersion
      // holding major 1 and minor 0 with surrounding whitespace, the result after the final trim
      // is 1.0.
      StringBuilder stringBuilder=new StringBuilder();
      while (number != XmlPullParser.END_DOCUMENT) {
        if (number == XmlPullParser.START_TAG) {
          // The case labels use the local names, which compiles only because they are final with
          // constant initializers.
          switch (parser.getName()) {
            case majorTag:
              // Each case advances one event to read its text, so the loop's own next() then steps
              // past that text.
              if (parser.next() == XmlPullParser.TEXT)
                stringBuilder.append(parser.getText());
              break;
            case minorTag:
              if (parser.next() == XmlPullParser.TEXT) {
                stringBuilder.append(".");
                stringBuilder.append(parser.getText());
              }
              break;
            case sslTag:
              config.limit = parser.nextText().trim();
              break;
            case nameTag:
              config.invalidName = parser.nextText().trim();
              break;
            case verionTag:
              if (parser.next() == XmlPullParser.TEXT)
                stringBuilder.append(parser.getText());
              break;
            case uuidTag:
              config.suffix = parser.nextText().trim();
              // Drops the first five characters, so uuid:abc becomes abc.
              if (config.suffix.contains("uuid:")) config.suffix = config.suffix.substring(5);
              break;
          }
        }
        number = parser.next();
      }
      config.prefix = stringBuilder.toString().trim();
    } catch (XmlPullParserException xppe) {
      logger.logWithPriority(android.util.Log.WARN, "XmlPullParserException");
    } catch (java.io.IOException ioe) {
      logger.logWithPriority(android.util.Log.WARN, "IOException");
    }
  }

  protected BeaconConfig fetchDeviceDetails(String... urls) {
    // urls[0] is only the host; the scheme, port 55555 and path are fixed here.
    String url = "http://" + urls[0] + ":55555/device-details.xml";
    BeaconConfig config;
    HttpClient httpClient = new DefaultHttpClient();
    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);

    try {
      HttpGet getRequest = new HttpGet(url);
      HttpResponse response = httpClient.execute(getRequest);
      int responseCode = response.getStatusLine().getStatusCode();
      // Codes up to 300 count as success. Higher codes and I/O failures produce an invalid config.
      if (responseCode > 300) {
        logger.logWithPriority(android.util.Log.WARN, "get session status request failed. response code = " + responseCode);
        config = BeaconConfig.createInvalid();
      } else {
        String jsonStatus = EntityUtils.toString(response.getEntity(), "utf-8");
        config = BeaconConfig.createValid();
        parseDeviceXml(jsonStatus, config);
        logger.log("GetDeviceDetailsTask.name=" + config.invalidName +
            ";specVersion=" + config.prefix + ";sslPort=" + config.limit + ";uuid=" + config.suffix);
      }
    } catch (IOException e) {
      logger.log("IOException when get hub name");
      config = BeaconConfig.createInvalid();
    }
    return config;
  }

  protected void deliverResult(BeaconConfig config) {
    callback.onHubName(config.valid, config);
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return fetchDeviceDetails((String[])params);
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverResult((BeaconConfig)result);
  }
}
