/*
 * Builds GET requests that can turn redirect following on or off for one request and print
 * themselves for logging as the URI, each header with its index, and the request parameters.
 */
package http.client;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;

public class CustomHttpGet extends HttpGet {
	
	/**
     * Creates a new HTTP GET request.
     */
    public CustomHttpGet() {
        super();
    }

    /**
     * Creates a new HTTP GET request.
     *
     * @param uri the request URI
     */
    public CustomHttpGet(URI uri) {
        super(uri);
    }

    /**
     * Creates a new HTTP GET request.
     *
     * @param uri the request URI
     */
    public CustomHttpGet(final String uri) {
        super(uri);
    }

    /**
     * The flag is written into this request's own parameters, so it affects only this request.
     */
    public void setRedirecting(boolean bEnable) {
        HttpClientParams.setRedirecting(getParams(), bEnable);
    }

    public String toString() {        
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CHttpGet{");
        stringBuilder.append("uri:");
        stringBuilder.append(getURI().toString());
        stringBuilder.append(" ,\n");
        Header[] headers = getAllHeaders();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                stringBuilder.append("Header[");
                stringBuilder.append(i);
                stringBuilder.append("]:");
                stringBuilder.append(headers[i].getName());
                stringBuilder.append(":");
                stringBuilder.append(headers[i].getValue());
                stringBuilder.append("\n");
            }
        }
        stringBuilder.append(getParams().toString());
        stringBuilder.append('}');        
        return stringBuilder.toString();
    }
}
