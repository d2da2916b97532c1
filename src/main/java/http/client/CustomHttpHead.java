package http.client;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpHead;

public class CustomHttpHead extends HttpHead {
	
	/**
     * Creates a new HTTP HEAD request.
     */
    public CustomHttpHead() {
        super();
    }

    /**
     * Creates a new HTTP HEAD request.
     *
     * @param uri the request URI
     */
    public CustomHttpHead(URI uri) {
        super(uri);
    }

    /**
     * Creates a new HTTP HEAD request.
     *
     * @param uri the request URI
     */
    public CustomHttpHead(final String uri) {
        super(uri);
    }

    /**
     * Uses the same layout as the GET dump: the URI, then each header indexed from 0, then the
     * params. getURI() must be non-null, because the no-argument constructor leaves it unset until
     * the caller sets it.
     */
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
