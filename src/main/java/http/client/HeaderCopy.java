package http.client;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Basic implementation of an HTTP header.
 * This class is immutable and therefore well-suited for use in
 * collections.
 */
public class HeaderCopy extends BasicHeader {

    /**
     * Only the name and value of the given header are carried over into this copy.
     */
    public HeaderCopy(Header header) {
        this(header.getName(), header.getValue());
    }


    /**
     * Creates a new Header.
     *
     * @param name    the header name
     * @param value   the header value, or <code>null</code>
     */
    public HeaderCopy(final String name, final String value) {
        super(name, value);
    }
}
