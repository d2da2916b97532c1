/*
 * Starts a session by POSTing Base64-encoded ICA file content as JSON to a URL on a background
 * thread. It then reports either the token and Location header from the reply, or a ConnectEvent
 * naming the failure. startSession turns every outcome into a HubConnectResult, and
 * deliverStartResult routes it on the main thread to onStarted or onStartFailed. Parameters must
 * be the target URL followed by the ICA content. A client is built per request from
 * HeartbeatHttpClients with a 10-second connection timeout.
 */
package beacon.hub;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.IHubSession;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.beacon.ssl.HeartbeatHttpClients;
import app.hub.HubConnectResult;

public class SessionStartTask extends AsyncTask {
  private SessionStartCallback callback;
  public SessionStartTask(SessionStartCallback callback) {
    this.callback = callback;
  }

  /**
   * Returns the text of the last token element in the reply, or empty when none exists or the XML
   * cannot be parsed.
   */
  private static String parseToken(String xml) {
    String currentTagName = "";
    String hubName = "";
    final String nameTag = "token";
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
      Log.w("BeaconRanger", "XmlPullParserException");
    } catch (IOException ioe) {
      Log.w("BeaconRanger", "IOException");
    }

    return "";
  }

  protected HubConnectResult startSession(String... urls) {
    String url = urls[0];
    android.util.Log.i("BeaconRanger", "start app url is " + url);
    HttpClient httpClient;
    BasicHttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
    try {
      // A client creation failure is reported as InitSSLContextFailed before any request is built.
      httpClient = HeartbeatHttpClients.createClient(httpParams, 55555, HeartbeatHttpClients.getSslPort());
    } catch (SSLFactoryException e) {
      e.printStackTrace();
      return HubConnectResult.ofFailed(IHubSession.ConnectEvent.InitSSLContextFailed);
    }

    JSONObject postJson = new JSONObject();
    HttpPost postRequest = new HttpPost(url);
    try {
      // Base64.DEFAULT inserts line breaks into long output, so the icafile value can contain
      // newlines.
      String ica = Base64.encodeToString(urls[1].getBytes("UTF-8"), Base64.DEFAULT);
      Log.i("BeaconRanger", "StartSessionTask.got ica file Base 64");
      postJson.put("icafile", ica);
    } catch (JSONException e) {
      e.printStackTrace();
      // Both JSON and encoding errors map to ICAFormatInvalid.
      return HubConnectResult.ofFailed(IHubSession.ConnectEvent.ICAFormatInvalid);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return HubConnectResult.ofFailed(IHubSession.ConnectEvent.ICAFormatInvalid);
    }

    try {
      StringEntity input = new StringEntity(postJson.toString());
      input.setContentType(new BasicHeader("Content-Type", "application/json"));
      postRequest.setEntity(input);
      Log.i("BeaconRanger", "StartSessionTask.before execute post.");
      HttpResponse response = httpClient.execute(postRequest);

      // Codes up to 300 are accepted; anything higher is CANNOT_START_APP.
      if (response.getStatusLine().getStatusCode() > 300) {
        Log.e("BeaconRanger",
            "post request to beacon failed.status code=" + response.getStatusLine().getStatusCode());
        return HubConnectResult.ofFailed(IHubSession.ConnectEvent.CANNOT_START_APP);
      }

      HttpEntity entity = response.getEntity();
      if (entity != null) {
        // The body is read by parseToken as XML. An absent token gives an empty session id but
        // still a launched result.
        String jsonResponse = EntityUtils.toString(entity);
        android.util.Log.i("BeaconRanger", "start app post response " + jsonResponse);
        entity.consumeContent();
        String sessionId = parseToken(jsonResponse);
        // Uses the first Location header, or empty when the reply has none.
        String hubUrl = response.getHeaders("Location").length > 0 ? response.getHeaders("Location")[0].getValue() : "";
        android.util.Log.i("BeaconRanger", "StartSessionTask.post success.");
        return HubConnectResult.ofLaunched(sessionId, hubUrl);
      } else {
        // A success status with no body is still treated as CANNOT_START_APP.
        return HubConnectResult.ofFailed(IHubSession.ConnectEvent.CANNOT_START_APP);
      }
    } catch (SSLHandshakeException sslhe) {
      sslhe.printStackTrace();
      if ( sslhe.getCause() instanceof CertificateException) {
        return HubConnectResult.ofFailed(IHubSession.ConnectEvent.SSLCertNotTrusted);
      } else {
        return HubConnectResult.ofFailed(IHubSession.ConnectEvent.SSLConnectionFailed);
      }
    } catch (IOException e) {
      e.printStackTrace();
      return HubConnectResult.ofFailed(IHubSession.ConnectEvent.IOExceptionWhenStart);
    }
  }

  protected void deliverStartResult(HubConnectResult result) {
    // The parsed token was passed as the first argument of ofLaunched, and the Location value as
    // the second.
    if (result.isLaunched()) callback.onStarted(result.getHubName(), result.getHubUrl());
    else callback.onStartFailed(result.getEvent());
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return startSession((String[])params);
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverStartResult((HubConnectResult)result);
  }

}
