/*
 * Carries an HTTP status code next to the body stream and copied headers kept by ResponseHolder.
 * It can turn those into a token string or a header map on request. A token set through setToken
 * replaces the body as the token source.
 */
package app.auth2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.message.BasicHeader;

import com.pelvaro.client.Receiver.repository.authMan.AMUtils;

import http.client.HeaderCopy;

public class AjaxResponse extends ResponseHolder {
    private String token;
    private final int statusCode;

    public AjaxResponse(final int statusCode, final InputStream stream, final ArrayList<HeaderCopy> headerCopies) {
        super(stream, headerCopies);
        token = null;
        this.statusCode = statusCode;
    }

    public String getToken() {
        if (this.getStream() == null && token == null) {
            return null;
        } else {
            // A set token wins; otherwise the whole body is read as text. The stream is closed
            // after either branch, even when it was not read.
            final String tokenretrieved = this.token != null ? token : AMUtils.readStreamAsString(this.getStream());
            AMUtils.closeQuietly(this.getStream());
            return tokenretrieved;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map getHeaderMap() {
        if (this.getHeaders() == null || this.getHeaders().isEmpty()) {
            return null;
        } else {
            final Map retval = new HashMap(this.getHeaders().size());
            final Iterator iter = this.getHeaders().iterator();

            while (iter.hasNext()) {
                final BasicHeader header = (HeaderCopy) iter.next();
                // Header names are the keys, so a repeated header keeps only its last value:
                // Accept:a then Accept:b gives {Accept=b}.
                retval.put(header.getName(), header.getValue());
            }

            return retval;
        }
    }


    public void setToken(final String token) {
        this.token = token;
    }
}
