/*
 * Supplies the parts of an HTTP exchange: a prepare step that may throw AuthManException, the
 * client, a context, the request and a retry decision given a response or an IOException.
 */
package citrix.auth.api;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

public interface RequestExecutor {

    HttpContext createContext();
    boolean shouldRetry(HttpResponse response, IOException ex);
    HttpClient getHttpClient();
    HttpRequestBase createRequest();
    void prepare() throws AuthManException;
}
