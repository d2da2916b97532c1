/*
 * Lets InputStream-based code read from a CacheStream. Bulk reads return the full requested length
 * when the CacheStream read succeeds and -1 when it throws. skip advances by the requested count
 * (zero for non-positive input), and available and single-byte read pass straight through.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;
import java.io.InputStream;

class CacheInputStream extends InputStream
{
    private CacheStream m_cacheStream;
    
    public int read(final byte[] b, final int off, final int len) {
        try {
            this.m_cacheStream.readBytes(b, off, len);
        }
        catch (IOException e) {
            return -1;
        }
        return len;
    }
    
    public int read(final byte[] b) {
        try {
            this.m_cacheStream.readBytes(b, 0, b.length);
        }
        catch (IOException e) {
            return -1;
        }
        return b.length;
    }
    
    public int read() throws IOException {
        return this.m_cacheStream.readUInt1();
    }
    
    public CacheInputStream(final CacheStream cacheStream) {
        this.m_cacheStream = cacheStream;
    }
    
    public int available() {
        return this.m_cacheStream.available();
    }
    
    public long skip(long n) {
        if (n > 0L) {
            this.m_cacheStream.skipBytes((int)n);
        }
        else {
            n = 0L;
        }
        return n;
    }
}
