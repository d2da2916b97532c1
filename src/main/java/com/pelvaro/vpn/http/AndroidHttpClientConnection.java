/*
 * Writes an HTTP/1.1 request head and body over a bound socket and parses the status line and
 * headers that come back, all through one pair of buffered streams created in bind. Connection
 * calls bind, then sendRequest, parseResponseHeader and receiveResponseEntity in that order. After
 * that, write and read move tunnel bytes over the same streams, so bytes the input buffer read
 * past the headers are still delivered. Lines are read byte by byte as ISO-8859-1, and a stream
 * that ends mid-line throws EOFException.
 */
package com.pelvaro.vpn.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HTTP/1.1 client connection on a bound socket. After a response's headers the same buffered
 * streams carry the tunnel's raw data, so no byte read ahead with the headers is lost.
 */
public class AndroidHttpClientConnection
{
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private HttpContext mHttpContext;
    private volatile boolean mOpen;

    public void setHttpContext(HttpContext httpContext)
    {
        mHttpContext = httpContext;
    }

    public HttpContext getHttpContext()
    {
        return mHttpContext;
    }

    public void bind(Socket socket, HttpParams params) throws IOException
    {
        // The buffer size comes from the params, or 8192 when unset; HttpConnection also sets it
        // to 8192.
        int bufferSize = params.getIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
        mSocket = socket;
        mIn = new BufferedInputStream(socket.getInputStream(), bufferSize);
        mOut = new BufferedOutputStream(socket.getOutputStream(), bufferSize);
        mOpen = true;
    }

    public void setSocketTimeout(int timeout) throws IOException
    {
        if (mSocket != null) {
            mSocket.setSoTimeout(timeout);
        }
    }

    public boolean isOpen()
    {
        // True only after bind and before close, and only while the socket itself is not closed,
        // so a socket closed elsewhere also counts as closed.
        return mOpen && mSocket != null && !mSocket.isClosed();
    }

    public void close() throws IOException
    {
        // The flag is cleared first, so isOpen reports false even if closing the socket throws.
        mOpen = false;
        if (mSocket != null) {
            mSocket.close();
        }
    }

    void sendRequest(Request req) throws IOException
    {
        StringBuilder head = new StringBuilder();
        // The request line carries only the path; the Host header names the target host, with its
        // port when one is set.
        head.append(req.mMethod).append(' ').append(req.mPath).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(req.mHost.toHostString()).append("\r\n");
        if (req.mHeaders != null) {
            for (Map.Entry<String, String> header : req.mHeaders.entrySet()) {
                // Headers whose value is null are left out.
                if (header.getValue() != null) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
        }
        // Content-Length is the declared mBodyLength, sent only when a body stream is present and
        // written before any body byte is read.
        if (req.mBodyProvider != null) {
            head.append("Content-Length: ").append(req.mBodyLength).append("\r\n");
        }
        head.append("\r\n");
        // ISO-8859-1 maps each char below 256 to exactly one byte.
        mOut.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (req.mBodyProvider != null) {
            byte[] buf = new byte[4096];
            // Copies at most mBodyLength bytes in 4096-byte pieces; if the stream ends first the
            // loop stops there.
            int left = req.mBodyLength;
            while (left > 0) {
                int n = req.mBodyProvider.read(buf, 0, Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                mOut.write(buf, 0, n);
                left -= n;
            }
        }
        // Nothing reaches the socket until this flush, because the head and body sit in the
        // buffered stream.
        mOut.flush();
    }

    /**
     * Reads the status line and the headers into headers; returns the status code.
     */
    int parseResponseHeader(Headers headers) throws IOException
    {
        String status = readLine();
        // Blank lines before the status line, such as a CRLF left after an earlier body, are
        // skipped.
        while (status.isEmpty()) {
            status = readLine();
        }
        // At most three parts, so a reason phrase with spaces stays whole: "HTTP/1.1 200 OK" gives
        // code 200, and "HTTP/1.1 200" with no reason is accepted too.
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IOException("Bad status line: " + status);
        }
        int code;
        try {
            code = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Bad status line: " + status);
        }
        // Headers end at the first empty line; a line with no colon, or a colon at position 0, is
        // ignored, and a repeated name keeps its last value.
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return code;
    }

    /**
     * Hands the response body to handler: by its Content-Length, in chunks, or up to the end of the
     * stream.
     */
    void receiveResponseEntity(Headers headers, EventHandler handler) throws IOException
    {
        String length = headers.getHeader("Content-Length");
        // Chunked encoding takes precedence over Content-Length when both are present.
        if ("chunked".equalsIgnoreCase(headers.getHeader("Transfer-Encoding"))) {
            // Each chunk-size line is hex with any extension after ';' dropped, so "1a;x=y" gives
            // 26 bytes; a size of 0 ends the loop.
            for (int size = Integer.parseInt(readLine().split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(readLine().split(";")[0].trim(), 16)) {
                copy(size, handler);
                // Consumes the CRLF that follows each chunk's data.
                readLine();
            }
            // Skips trailer lines up to the empty line that ends the message.
            while (!readLine().isEmpty()) {
            }
        } else if (length != null) {
            copy(Long.parseLong(length.trim()), handler);
        } else {
            // With neither header the body runs until the peer closes the stream.
            copy(Long.MAX_VALUE, handler);
        }
    }

    private void copy(long size, EventHandler handler) throws IOException
    {
        byte[] buf = new byte[4096];
        while (size > 0) {
            // Math.min caps the count at 4096 before the cast, so a size of Long.MAX_VALUE cannot
            // overflow int.
            int n = mIn.read(buf, 0, (int) Math.min(buf.length, size));
            // End of stream ends the copy without an error, even when fewer than size bytes
            // arrived.
            if (n < 0) {
                return;
            }
            handler.data(buf, n);
            size -= n;
        }
    }

    private String readLine() throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time up to LF, so everything after the line stays in the buffered
        // stream for later reads.
        for (int c = mIn.read(); c != '\n'; c = mIn.read()) {
            if (c < 0) {
                throw new EOFException("Connection closed");
            }
            // Every CR is dropped, not only one just before LF.
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    void write(byte[] data, int offset, int size) throws IOException
    {
        mOut.write(data, offset, size);
        // Each write is flushed so tunnel data goes out at once instead of waiting in the buffer.
        mOut.flush();
    }

    int read(byte[] data, int offset, int size) throws IOException
    {
        // Passes on what the buffered stream returns: possibly fewer than size bytes, or -1 at end
        // of stream.
        return mIn.read(data, offset, size);
    }
}
