/*
 * Ends a session by sending an HTTP DELETE with a JSON token body to a URL on a background thread,
 * and reports success or failure to a SessionStopCallback on the main thread. Parameters must be
 * the URL followed by the session token. stopSession reduces every outcome to a Boolean, which
 * deliverStopResult routes to onStopped or onStopFailed. The inner HttpDeleteWithBody exists
 * because the request needs both the DELETE method and a body.
 */
package beacon.hub;

import android.os.AsyncTask;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

import app.beacon.ssl.HeartbeatHttpClients;

public class SessionStopTask extends AsyncTask {
  private SessionStopCallback callback;

  public SessionStopTask(SessionStopCallback callback) {
    this.callback = callback;
  }

  protected Boolean stopSession(String... urls) {
    String url = urls[0];
    android.util.Log.i("BeaconRanger", "stop app url is " + url);
    String sessionId = urls[1];
    // Logs only the token's length, not its value.
    android.util.Log.i("BeaconRanger", "StopSessionTask.sessionId length=" + sessionId.length());
    HttpClient httpClient;
    BasicHttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
    try {
      httpClient = HeartbeatHttpClients.createClient(httpParams, 55555, HeartbeatHttpClients.getSslPort());
    } catch (SSLFactoryException e) {
      e.printStackTrace();
      return false;
    }

    JSONObject postJson = new JSONObject();
    try {
      postJson.put("token", sessionId);
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }

    try {
      StringEntity input = new StringEntity(postJson.toString());
      input.setContentType(new BasicHeader("Content-Type", "application/json"));

      // Apache's HttpDelete cannot carry an entity, so this subclass reports DELETE while
      // accepting one. A malformed URL makes URI.create throw IllegalArgumentException, which none
      // of the catches here handle.
      HttpEntityEnclosingRequestBase deleteRequest = new HttpDeleteWithBody(url);
      deleteRequest.setEntity(input);

      HttpResponse response = httpClient.execute(deleteRequest);
      int responseCode = response.getStatusLine().getStatusCode();
      HttpEntity entity = response.getEntity();
      // The body is consumed before the status check so the connection is released on both paths.
      if (entity != null) {
        entity.consumeContent();
      }
      // Codes up to 300 count as a successful stop.
      if (responseCode > 300) {
        android.util.Log.w("BeaconRanger", "stop session request failed. response code = " + responseCode);
        return false;
      } else {
        android.util.Log.i("BeaconRanger", "stop request is sent successfully.");
        return true;
      }
    } catch (UnsupportedEncodingException e) {
      android.util.Log.i("BeaconRanger", "UnsupportedEncodingException. Invalid session id.");
      return false;
    } catch (SSLHandshakeException e) {
      android.util.Log.i("BeaconRanger", "SSLHandShake Exception when stop session");
      return false;
    } catch (IOException e) {
      android.util.Log.i("BeaconRanger", "IOException when stop session");
      return false;
    }
  }

  protected void deliverStopResult(Boolean success) {
    if (success) {
      callback.onStopped();
    } else {
      callback.onStopFailed();
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return stopSession((String[])params);
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverStopResult((Boolean)result);
  }

  private class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
    /**
     * Overriding getMethod is what makes this entity-enclosing request go out as DELETE.
     */
    @Override
    public String getMethod() {
      return "DELETE";
    }

    public HttpDeleteWithBody() { super(); }

    public HttpDeleteWithBody(final URI uri) {
      super();
      setURI(uri);
    }

    /**
     * @throws IllegalArgumentException if the uri is invalid.
     */
    public HttpDeleteWithBody(final String uri) {
      super();
      setURI(URI.create(uri));
    }
  }

}
