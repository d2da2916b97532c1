/*
 * Builds POST requests whose string form lists the URI, every header as "Header[i]:name:value" on
 * its own line, and the request parameters, for logging.
 */
package http.client;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;

public class CustomHttpPost extends HttpPost {
	
	/**
     * Creates a new HTTP POST request.
     *
     * @param uri the request URI
     */
    public CustomHttpPost(URI uri) {
        super(uri);
    }

    public CustomHttpPost(final String uri) {
        super(uri);
    }

    public String toString() {        
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CHttpPost{");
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
