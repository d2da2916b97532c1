/*
 * Decompresses a gzip-encoded HTTP entity on the fly. getContent wraps the underlying stream in a
 * GZIPInputStream and then in EOFCloser, which closes that chain as soon as a read reports end of
 * data. The length is reported as unknown because the inflated size cannot be read from the
 * compressed entity. Each getContent call builds a fresh stream pair over whatever the wrapped
 * entity returns.
 */
package com.pelvaro.client.Receiver.repository.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipDecompressEntity extends HttpEntityWrapper
{
    GzipDecompressEntity(final HttpEntity entity)
    {
        super(entity);
    }

    @Override
    public InputStream getContent() throws IOException
    {
        // the wrapped entity's getContent() decides about repeatability
        final InputStream wrappedin = wrappedEntity.getContent();
        // The GZIPInputStream constructor reads the gzip header at once, so an empty or non-gzip
        // body fails here with an IOException before the caller reads anything.
        final GZIPInputStream gzipStream = new GZIPInputStream(wrappedin);
        final EOFCloser streamCloser = new EOFCloser(gzipStream);
        return streamCloser;
    }

    @Override
    public long getContentLength()
    {
        // length of ungzipped content is not known
        return -1;
    }

    @Override
    public void consumeContent() throws IOException
    {
        // Delegates to the wrapper, which consumes the wrapped compressed entity, not any
        // decompressed stream handed out earlier.
        super.consumeContent();
    }

    /**
     * This class Closes the given InputStream when the read results in EOF.
     */
    private static class EOFCloser extends InputStream
    {
        private final InputStream m_wrapped;
        /**
         * Guards the EOF-triggered close so it runs at most once; an explicit close() does not
         * check or set it.
         */
        private boolean m_hasClosed = false;

        public EOFCloser(final InputStream toWrap)
        {
            m_wrapped = toWrap;
        }

        @Override
        public int read() throws IOException
        {
            return notifyOfReadResult(m_wrapped.read());
        }

        @Override
        public int read(final byte[] b) throws IOException
        {
            return notifyOfReadResult(m_wrapped.read(b));
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException
        {
            return notifyOfReadResult(m_wrapped.read(b, off, len));
        }

        private int notifyOfReadResult(final int result) throws IOException
        {
            // Any negative result, normally -1 at end of stream, triggers the close, while a
            // zero-byte read does not.
            if (result < 0 && !m_hasClosed)
            {
                m_hasClosed = true;
                m_wrapped.close();
            }
            return result;
        }

        @Override
        public long skip(final long n) throws IOException
        {
            // Skip bypasses the EOF check, so skipping to the end does not close the stream; only
            // a later read that returns -1 does.
            return m_wrapped.skip(n);
        }

        @Override
        public int available() throws IOException
        {
            return m_wrapped.available();
        }

        @Override
        public void close() throws IOException
        {
            m_wrapped.close();
        }

        @Override
        public synchronized void mark(int readlimit)
        {
            m_wrapped.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException
        {
            m_wrapped.reset();
        }

        @Override
        public boolean markSupported()
        {
            return m_wrapped.markSupported();
        }
    }
}
