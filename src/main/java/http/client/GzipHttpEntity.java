/*
 * Wraps a gzip-compressed response entity so callers read decompressed bytes. Each getContent call
 * opens a new GZIPInputStream over the wrapped entity's content, and that stream is wrapped again
 * so it closes itself once end of stream is read.
 */
package http.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipHttpEntity extends HttpEntityWrapper {

    /**
     * Passes every call to the wrapped stream, adding only the close on reaching end of stream.
     */
    private static class EofClosingInputStream extends InputStream {

        private final InputStream wrapped;
        private boolean closed = false;

        public EofClosingInputStream (final InputStream inputstream) {
            this.wrapped = inputstream;
        }

        /**
         * The first negative read result closes the wrapped stream; the closed flag keeps later
         * reads past the end from closing it again.
         */
        private int checkEof (final int i) throws IOException {
            if (i < 0 && !this.closed) {
                this.closed = true;
                this.wrapped.close();
            }
            return i;
        }

        @Override
        public int available () throws IOException {
            return this.wrapped.available();
        }

        /**
         * An explicit close is always forwarded, whether or not end of stream already closed the
         * stream.
         */
        @Override
        public void close () throws IOException {
            this.wrapped.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            this.wrapped.mark(readlimit);
        }

        @Override
        public boolean markSupported () {
            return this.wrapped.markSupported();
        }

        @Override
        public int read () throws IOException {
            return checkEof(this.wrapped.read());
        }

        @Override
        public int read (final byte[] b) throws IOException {
            return checkEof(this.wrapped.read(b));
        }

        @Override
        public int read (final byte[] b, final int off, final int len) throws IOException {
            return checkEof(this.wrapped.read(b, off, len));
        }

        @Override
        public synchronized void reset () throws IOException {
            this.wrapped.reset();
        }

        @Override
        public long skip (final long n) throws IOException {
            return this.wrapped.skip(n);
        }

    }

    GzipHttpEntity(final HttpEntity wrapped) {
        super(wrapped);
    }

    @Override
    public void consumeContent() throws IOException {
        super.consumeContent();
    }

    @Override
    public InputStream getContent () throws IOException {
        return new EofClosingInputStream(new GZIPInputStream(super.wrappedEntity.getContent()));
    }

    @Override
    public long getContentLength () {
        // The decompressed size cannot be known from the compressed length, so the length is
        // reported as unknown.
        return -1;
    }
}
