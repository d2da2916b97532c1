/*
 * An input stream that is always at its end: read returns -1 on every call.
 */
package streams;

import java.io.InputStream;

public class EmptyInputStream extends InputStream {
    public static final EmptyInputStream INSTANCE = new EmptyInputStream();

    @Override
    public int read() {
        return -1;
    }
}
