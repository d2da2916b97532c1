/*
 * HTTP HEAD request built on Apache HttpClient's HttpHead. It adds a per-request switch for
 * following redirects and a multi-line toString that prints the URI, every header and the request
 * parameters.
 */
package com.pelvaro.client.Receiver.repository.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.HttpClientParams;

public class CHttpHead extends HttpHead {

    public CHttpHead() {
        super();
    }

    public CHttpHead(URI uri) {
        super(uri);
    }

    public CHttpHead(String uri) {
        super(uri);
    }

    /**
     * Writes the flag into this request's own HttpParams, so it applies to this request rather
     * than to the client's defaults.
     */
    public void setRedirecting(boolean enabled) {
        HttpClientParams.setRedirecting(getParams(), enabled);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("CHttpGet");
        buffer.append("{");
        // Requires a URI to be set: after the no-argument constructor, getURI() returns null and
        // this line throws NullPointerException.
        buffer.append("uri:").append(getURI().toString());
        buffer.append(" ,\n");

        Header[] headers = getAllHeaders();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {

                buffer.append("Header[");
                buffer.append(i);
                buffer.append("]:").append(headers[i].getName()).append(":").append(headers[i].getValue());
                buffer.append("\n");
            }

        }

        buffer.append(getParams().toString());


        buffer.append('}');
        return buffer.toString();
    }
}
