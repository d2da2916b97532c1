/*
 * Wraps literal chunked HTTP bodies in ChunkedHttpInputStream and reads them back, both in
 * three-byte blocks and byte by byte. The tests expect the chunk data joined up to the zero-size
 * chunk, and a ProtocolException for a size line that is not hex.
 */
package com.pelvaro.client.io.net.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The proxy tunnel reads chunked HTTP bodies through this stream. */
@RunWith(RobolectricTestRunner.class)
public class ChunkedHttpInputStreamTest {

    private static InputStream chunked(String wire) {
        return new ChunkedHttpInputStream(new ByteArrayInputStream(wire.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A three-byte buffer is smaller than the chunks, so reads must stop and resume inside a
        // chunk and across its trailing CRLF.
        byte[] buf = new byte[3];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("ISO-8859-1");
    }

    @Test
    public void decodesChunksWithExtensionsUpToTheLastChunk() throws IOException {
        // The ;name=x after the first size is a chunk extension and must be skipped. Read as hex,
        // 5 and 7 give Hello and , world.
        assertEquals("Hello, world", readAll(chunked("5;name=x\r\nHello\r\n7\r\n, world\r\n0\r\n\r\n")));
    }

    @Test
    public void singleByteReadsFollowChunkBoundaries() throws IOException {
        InputStream in = chunked("2\r\nab\r\n1\r\nc\r\n0\r\n\r\n");
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            sb.append((char) b);
        }
        assertEquals("abc", sb.toString());
    }

    @Test
    public void rejectsAHeaderThatIsNoHexNumber() {
        assertThrows(ProtocolException.class, () -> chunked("zz\r\nab\r\n0\r\n\r\n").read());
    }
}
