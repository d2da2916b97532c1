/*
 * Fetches an app's status from a URL on a background thread, reads the text of a state element
 * from the reply, and reports one of three outcomes to a callback on the main thread.
 * doInBackground calls fetchAppStatus, whose HubSessionInfo result passes through onPostExecute to
 * deliverAppStatus. The shared client from HeartbeatHttpClients is used rather than a new one per
 * request. As with any AsyncTask, each instance can be executed only once.
 */
package beacon.hub;

import android.os.AsyncTask;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.StringReader;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.beacon.ssl.HeartbeatHttpClients;
import app.hub.HubSessionInfo;

public class AppStatusTask extends AsyncTask {

  private AppStatusCallback callback;
  public AppStatusTask(AppStatusCallback callback) {
    this.callback = callback;
  }

  /**
   * Returns the text of the last state start tag in the document, since later matches overwrite
   * earlier ones. Returns empty when there is none or when parsing fails, and a failure discards
   * any match already found.
   */
  private static String parseState(String xml) {
    String currentTagName = "";
    String hubName = "";
    final String nameTag = "state";

    try {
      XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = parserFactory.newPullParser();
      parser.setInput(new StringReader(xml));
      int number = parser.getEventType();

      while (number != XmlPullParser.END_DOCUMENT) {
        // getName is null for non-tag events, so equals fails for them and only start tags named
        // state match.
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

  protected HubSessionInfo fetchAppStatus(String... urls) {
    String url = urls[0];
    HubSessionInfo status;
    android.util.Log.i("BeaconRanger", "get app status url is " + url);
    HttpClient httpClient = null;
    try {
      httpClient = HeartbeatHttpClients.getClient();
    } catch (SSLFactoryException e) {
      e.printStackTrace();
      return new HubSessionInfo(false, "");
    }
    try {
      HttpGet getRequest = new HttpGet(url);
      HttpResponse response = httpClient.execute(getRequest);
      int responseCode = response.getStatusLine().getStatusCode();
      // Codes up to and including 300 are treated as success and the body is parsed.
      if (responseCode > 300) {
        android.util.Log.w("BeaconRanger", "get session status request failed. response code = " + responseCode);
        status = new HubSessionInfo(false, "");
      } else {
        HttpEntity entity = response.getEntity();
        // The body is read as UTF-8 and parsed by parseState as XML.
        String jsonStatus = EntityUtils.toString(entity, "utf-8");
        android.util.Log.i("BeaconRanger", "get status reponse is " + jsonStatus);
        if (entity != null) {
          entity.consumeContent();
        }
        String state = parseState(jsonStatus);
        status = new HubSessionInfo(true, state);
      }
    } catch (SSLHandshakeException e) {
      e.printStackTrace();
      android.util.Log.e("BeaconRanger", "SSLHandShake Exception when get status");
      status = new HubSessionInfo(true, "");
    } catch (IOException e) {
      android.util.Log.e("BeaconRanger", "IOException when get status");
      status = new HubSessionInfo(false, "");
    }
    return status;
  }

  protected void deliverAppStatus(HubSessionInfo info) {
    if (!info.launched) {
      callback.onFailure();
    } else {
      // The match ignores case, so RUNNING or Running both call onRunning. Any other state,
      // including empty, calls onStopped.
      if (info.hubName.equalsIgnoreCase("running")) {
        callback.onRunning();
      } else {
        callback.onStopped();
      }
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return fetchAppStatus((String[])params);
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverAppStatus((HubSessionInfo)result);
  }
}
