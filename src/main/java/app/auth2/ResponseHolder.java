/*
 * Keeps a response body stream and copied header list exactly as given, possibly null; it never
 * reads or closes the stream, which AjaxResponse.getToken does.
 */
package app.auth2;

import java.io.InputStream;
import java.util.ArrayList;

import http.client.HeaderCopy;

public class ResponseHolder {
    private final InputStream stream;
    private final ArrayList headers;

    public ResponseHolder(final InputStream stream, final ArrayList<HeaderCopy> headers) {
        this.stream = stream;
        this.headers = headers;
    }

    public ArrayList getHeaders() {
        return this.headers;
    }

    public InputStream getStream() {
        return this.stream;
    }
}
