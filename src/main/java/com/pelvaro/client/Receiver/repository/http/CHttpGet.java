/*
 * HttpGet subclass that adds a per-request redirect switch and a multi-line toString listing the
 * URI, each indexed header and the request params for logging.
 */
package com.pelvaro.client.Receiver.repository.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;

public class CHttpGet extends HttpGet
{

    public CHttpGet() {
        super();
    }

    public CHttpGet(final URI uri) {
        super(uri);
    }

    public CHttpGet(final String uri) {
        super(uri);
    }

    /**
     * Stores the flag in this request's own HttpParams, not in any client-wide params.
     */
    public void setRedirecting(final boolean redirect) {
        HttpParams params = getParams();

        org.apache.http.client.params.HttpClientParams.setRedirecting(params, redirect);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CHttpGet{");
        // The URI is dereferenced directly, so a URI must be set before toString is called,
        // including after the no-argument constructor.
        sb.append("uri:").append(getURI().toString()).append(" ,\n");
        final Header[] headers = getAllHeaders();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                sb.append("Header[").append(i).append("]:").append(headers[i].getName()).append(":").append(headers[i].getValue());
                sb.append("\n");
            }
        }
        sb.append(getParams().toString());
        sb.append('}');
        return sb.toString();
    }
}
