/*
 * Builds and caches the Apache HttpClient used for heartbeat requests. Plain HTTP goes to one
 * port, and HTTPS goes through a TrustingSocketFactory that uses HubTrustManager and
 * HubHostnameVerifier. getClient creates the shared client lazily with a 10 second connect
 * timeout. resetClient drops the client, so the next getClient builds a new one, and only then
 * does a port set with setSslPort take effect.
 */
package app.beacon.ssl;

import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HeartbeatHttpClients {
    /**
     * Shared cached client; null means the next getClient call builds a new one.
     */
    private  static  HttpClient client=null;
    /**
     * Read only when getClient builds a client, so a change applies to clients created after
     * resetClient.
     */
    private static int sslPort=55556;

    /**
     * Each call returns an independent client. The thread-safe connection manager lets that client
     * serve several threads at once.
     */
    public static HttpClient createClient(HttpParams params, int httpPort, int httpSecurePort) throws SSLFactoryException {
        SecureSocketFactory factory =
                SecureSocketFactory.TrustingSocketFactory.create(new HubTrustManager(), null);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        schemeRegistry.register(new Scheme("https", factory, httpSecurePort));
        ClientConnectionManager cm =
                new ThreadSafeClientConnManager(params, schemeRegistry) {
                    @Override
                    protected void finalize() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    super.finalize();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }).start();
                    }
                };
        final HttpClient client = new DefaultHttpClient(cm, params);
        return client;
    }

    public static HttpClient getClient() throws SSLFactoryException {
        if(client==null){
            HttpParams params = new BasicHttpParams();
            // Connect timeout in milliseconds, 10000 being 10 seconds. No read timeout is set, so
            // connectSocket gets the params default.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            // Plain HTTP uses the fixed port and HTTPS uses the current sslPort value.
            client=createClient(params,55555,getSslPort());
            Log.i("BeaconRanger", "create httpclient for heartbeat."+"ssl port="+getSslPort());
        }
        return client;
    }

    public static void resetClient(){
        client=null;
    }

    public static int getSslPort(){
        return sslPort;
    }

    public static void setSslPort(int port){
     sslPort=port;
    }
}
