package com.pelvaro.hdx.client.io.net.ip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

// Decodes an HTTP chunked transfer-encoded stream.
class ChunkedInputStream extends InputStream {

    private final InputStream source;
    private byte[] buffer = new byte[1024];
    /**
     * Invariant: chunkPos counts bytes handed out from the current chunk and reaches chunkSize at
     * its end.
     */
    private int chunkPos;   						//bytes read from the current chunk
    private int bufferLength;  						 //length of valid data in buffer
    private int bufferPos;  						// position of next byte to read.
    private int chunkSize;  						//size of current chunk.
    private boolean lastChunk = false;  			//last chunk has been dealt with.
    private boolean firstChunk = true;    			//first chunk has not been read.

    /**
     * Constructor
     *
     * @param in the raw input stream
     */
    public ChunkedInputStream(final InputStream in) {
        source = in;
    }

    /**
     * Reads the next chunk header.
     *
     * @exception IOException
     */
    private void readChunkHeader() throws IOException {
        // After the first chunk, this discards the CRLF that ends the previous chunk's data,
        // before the next size line.
        if (!firstChunk) {
            // Skip the rest of the line following the previous chunk
            int ch = 0;
            ;
            do {
                ch = source.read();
            } while ((ch >= 0) && (ch != '\n'));
        } else {
            firstChunk = false; // set firstChunk to false
        }

        // nothing more to read after the last chunk
        if (lastChunk)
            return;

        // if we are not at the end of chunk, return.
        // because chunkHeader is dealt with when we've read
        // all data in the chunk.
        if (chunkPos < chunkSize)
            return;

        String line;
        String token;

        // Init parsing stuff
        StringBuffer buf = new StringBuffer();
        int ch;

        // Read the chunk header line
        while (true) {
            ch = source.read();
            if (ch < 0 || ch == '\n')
                break;
            buf.append((char) ch);
        }

        if (ch < 0) {
            throw new EOFException("Unexpected end of stream");
        }

        line = buf.toString();

        // Chunk extensions after ';' are ignored; the size is hex, e.g. "1a;x=1" gives 26.
        int pos = line.indexOf(';');
        // Parse token
        token = ((pos >= 0) ? line.substring(0, pos) : line);
        token = token.trim();

        try {
            // A size above Integer.MAX_VALUE fails to parse and is reported as an invalid header.
            int size = Integer.parseInt(token, 16);

            if (size > 0) {
                chunkSize = size;
            } else if (size < 0) {
                throw new ProtocolException("Invalid HTTP chunk length: " + size);
            } else //size == 0
            {
                // A zero-size chunk marks the end; chunkSize keeps its old value and trailers are
                // not read.
                lastChunk = true;
            }

            chunkPos = 0;
        }
        catch (final NumberFormatException e) {
            throw new ProtocolException("Invalid HTTP chunk protocol header: " + line);
        }
    }

    /**
     * Fills the buffer with decoded data from the inputstream.
     * This will attempt to use up the entire buffer if possible.
     * This will only fetch data in the current chunk -- If a new chunk
     * is needed then this method will return, and a call to readChunkHeader()
     * is needed.
     *
     * @throws IOException
     */
    private void fillBuffer() throws IOException {
        // Get a new chunk if current is finished
        if (chunkPos >= chunkSize) {
            readChunkHeader();
        }

        // If this is the last chunk, we should
        // exit immediately.
        if (lastChunk)
            return;

        int bufferVacancy;
        int offset;

        // Append after the unread data if any remains,
        // otherwise restart at the beginning of the buffer.

        if (bufferLength > bufferPos) {
            offset = bufferLength;
            bufferVacancy = buffer.length - bufferLength;
        } else { // reset to the beginning of the buffer.
            bufferPos = 0;
            bufferLength = 0;
            bufferVacancy = buffer.length;
            offset = 0;
        }

        {
            // Read buffer size or till end of chunk has reached
            int toRead = Math.min(chunkSize - chunkPos, bufferVacancy);
            int length = source.read(buffer, offset, toRead);
            // A zero-length read falls back to a blocking single-byte read, so the call always
            // makes progress.
            if (length == 0) {
                length = source.read();
                if (length < 0)
                    throw new ProtocolException("Unexpected EOF");
                buffer[offset] = (byte) length;
                length = 1;
            } else if (length < 0) //eos
                throw new ProtocolException("Unexpected EOS");
            bufferLength += length;
        }
    }

    public int read() throws IOException {
        // Returns -1 only once the zero-size terminating chunk has been reached.
        if ((bufferLength - bufferPos) < 1) {
            fillBuffer();
            if (lastChunk)
                return -1;
        }
        chunkPos++;
        return buffer[bufferPos++] & 0xff;
    }

    public int read(final byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(final byte b[], final int off, final int len) throws IOException {
        // Fill with what we have
        int bytesInBuffer = bufferLength - bufferPos;
        // Returns at most what is buffered, possibly fewer bytes than len, and never spans two
        // chunks.
        if (bytesInBuffer > 0) {
            // Enough data in buffer
            int toCopy = Math.min(bytesInBuffer, len);
            System.arraycopy(buffer, bufferPos, b, off, toCopy);
            bufferPos += toCopy;
            chunkPos += toCopy;
            return toCopy;
        } else {
            // Get more bytes
            fillBuffer();
            if (lastChunk)
                return -1;
            bytesInBuffer = bufferLength - bufferPos;
            if (bytesInBuffer > 0) {
                // Enough data in buffer
                int toCopy = Math.min(bytesInBuffer, len);
                System.arraycopy(buffer, bufferPos, b, off, toCopy);
                bufferPos += toCopy;
                chunkPos += toCopy;
                return toCopy;
            } else
                return 0;
        }
    }

    public int available() throws IOException {
        int ret = 0;
        if (bufferLength < 0) {
            return 0;
        } else {
            // Reports one byte fewer than is buffered, so 1 buffered byte gives 0.
            ret = bufferLength - bufferPos - 1;
            if (ret > 0)
                return ret;
            else if (!lastChunk && (source.available() > 0)) {
                fillBuffer();
            }
            ret = bufferLength - bufferPos - 1;
            return ret;
        }
    }

    public void close() throws IOException {
        try {
            source.close();
        }
        finally {
            // After close the buffer is null and any further read fails.
            buffer = null;
        }
    }

    /**
     * Mark is not supported, so this does nothing.
     */
    public void mark(int readlimit) {
    }

    public void reset() throws IOException {
        throw new IOException("Mark not supported");
    }

    public boolean markSupported() {
        return false;
    }

    public long skip(final long n) throws IOException {
        // Returns -1 at end, instead of the usual 0 from skip.
        if (lastChunk)
            return -1;

        // Skips at most what is buffered or one refill, so it may skip fewer than n.
        final int bytesInBuffer = (int) (bufferLength - bufferPos);

        if (bytesInBuffer > 0) {
            // Enough data in buffer
            long toSkip = Math.min(n, bytesInBuffer);
            bufferPos = (int) (bufferPos + toSkip);
            chunkPos += toSkip;
            return toSkip;
        } else {
            // Get more bytes
            fillBuffer();

            int bytesInBuffer2 = (int) (bufferLength - bufferPos);
            if (bytesInBuffer2 > 0) {
                long toSkip = Math.min(n, bytesInBuffer2);
                bufferPos = (int) (bufferPos + toSkip);
                chunkPos += toSkip;
                return toSkip;
            } else
                return 0;
        }
    }
}
