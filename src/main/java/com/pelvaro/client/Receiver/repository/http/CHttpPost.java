/*
 * HttpPost subclass whose only addition is a toString that lists the URI, each indexed header as
 * name:value on its own line, and then the request params.
 */
package com.pelvaro.client.Receiver.repository.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;

public class CHttpPost extends HttpPost
{

    public CHttpPost(final URI uri) {
        super(uri);
    }

    public CHttpPost(final String uri) {
        super(uri);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CHttpPost{");
        // The URI is dereferenced directly, so toString needs a URI to be set.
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
