/*
 * Replays the first length bytes of buffer ahead of the wrapped stream, so data that was already
 * consumed can be handed on as if it had not been read.
 */
package com.pelvaro.mvpn.mitm2;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

public class ProtectedInputStream extends ProxyInputStream {
    byte[] buffer;
    int length;
    int position;
    InputStream stream;

    public ProtectedInputStream(byte[] buffer, int length, InputStream ins) {
        super(ins);
        this.buffer = buffer;
        this.length = length;
        this.position = 0;
        this.stream = ins;
    }

    // Serves the buffered bytes first, then reads from the wrapped stream.
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Example: length 10 and position 4 leave 6 bytes. With len 4, it copies 4 and position
        // becomes 8. With len 8, it copies only the 6 and returns 6, and the next call reads the
        // wrapped stream. A single call never mixes buffered and stream bytes.
        int remainingBytes = this.length - this.position;
        if (remainingBytes > len) {
            System.arraycopy(this.buffer, this.position, b, off, len);
            this.position += len;
            return len;
        } else if (remainingBytes <= 0) {
            return super.read(b, off, len);
        } else {
            System.arraycopy(this.buffer, this.position, b, off, remainingBytes);
            this.position = this.length;
            return remainingBytes;
        }
    }
}
