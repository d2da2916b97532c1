/*
 * Sends form-encoded data as an HTTP POST and returns the status code and body as a PostResult.
 * post picks the route. With no ip and port, it goes through an OkHttp client from
 * HttpClientProvider. With both, it opens a socket to the URL's host, runs a SOCKS5 exchange over
 * it, adds TLS on top, writes a raw request and parses the raw reply in readResponse. Errors while
 * sending become ProtocolHandlerException, but readResponse only logs its own errors.
 */
package receiver.protocol;

import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.proxy.Socks5Proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.auth2.HttpClientProvider;

public class DefaultResponsePoster implements ResponsePoster {

    @Override
    public PostResult post(String url, String data, String ip, String port) throws ProtocolHandlerException {

        // Exactly one of ip and port being null is rejected before any network work; both null
        // means a direct post.
        if (ip == null ^ port == null) {
            throw new ProtocolHandlerException("Either both should be null or both should have value to proceed further");
        }

        if (ip == null) {
            return postDirect(url, data);
        } else {
            return postViaProxy(url, port, data, ip);
        }
    }

    /**
     * A non-2xx status comes back as a normal result; only errors of any type during the call or
     * the body read are wrapped and rethrown.
     */
    protected PostResult postDirect(String url, String data) throws ProtocolHandlerException {
        OkHttpClient client = HttpClientProvider.INSTANCE.createHttpClient("phClient");
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data);
        Request request = new Request.Builder().url(url).header("Content-Type", "application/x-www-form-urlencoded").header("Citrix-TransactionId", DeviceInfo.getTransactionId()).post(body).build();

        try {
            Response postResult = client.newCall(request).execute();
            return new PostResult(postResult.code(), postResult.body().string());
        } catch (Exception e) {
            throw new ProtocolHandlerException("Exception while posting the response (Direct SF):" + e.getMessage());
        }
    }

    /**
     * Errors in connecting, the handshake or writing are rethrown with their message after the
     * finally block closes what was opened.
     */
    protected PostResult postViaProxy(String url, String port, String data, String ip) throws ProtocolHandlerException {

        PostResult result = null;
        SSLSocket sslSock = null;
        OutputStream os = null;
        InputStream is = null;
        Socket sock = null;

        try {
            CitrixSSLSocketFactory fact = CitrixSSLSocketFactory.getSocketFactory();
            String server = HttpUtil.getHost2(url);
            int sfPort = HttpUtil.getUrlPort(url);
            // The first socket goes to the host and port parsed from url, and the SOCKS5
            // negotiation below runs over it.
            sock = fact.createSocket(null, server, sfPort, true);

            HostPort host = new HostPort(ip, 0, false);
            Authenticator ctx = new Authenticator();
            Socks5Proxy proxy = new Socks5Proxy(host, ctx, null, null);
            Socket tunnel = proxy.connect(sock, host, null);

            // TLS is added over the tunnel with the URL host as peer name, and the handshake is
            // forced here so TLS errors surface before any write.
            sslSock = (SSLSocket) fact.createSocket(tunnel, server, 0, true);
            sslSock.startHandshake();
            is = sslSock.getInputStream();

            os = sslSock.getOutputStream();
            String postReq = HttpUtil.buildRawPostRequest(port, server, sfPort, data);
            byte[] bytes = postReq.getBytes();
            os.write(bytes, 0, bytes.length);
            // readResponse reads until the peer closes the stream, so this blocks until then.
            result = readResponse(is);
        } catch (Exception e) {
            throw new ProtocolHandlerException("Exception while posting the response via Proxy:" + e.getMessage());
        } finally {
            // The closes run as input, output, raw socket, then TLS socket; the first IOException
            // skips the rest and is only logged.
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }

                if (sock != null) {
                    sock.close();
                }

                if (sslSock != null) {
                    sslSock.close();
                }

            } catch (IOException e) {
                AppLogger.info("PHNetworking", "Failed to close streams");
            }
        }

        return result;
    }

    /**
     * Collects the whole stream as text and splits it at the first blank line, for example
     * "HTTP/1.1 200 OK\r\nA: b\r\n\r\nhi" gives a status parsed from "HTTP/1.1 200 OK" and the
     * body "hi".
     */
    protected PostResult readResponse(InputStream is) {
        // Note: The charset is set to utf-8, we will build a response such
        // that it will allow us to find the header/data boundary
        int CRLFCRLF = 0;
        byte[] data = new byte[8192];

        int bytesRead;
        StringBuilder response = new StringBuilder();

        String responseBody;
        int responseCode = -1;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            while ((bytesRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, bytesRead);
                String responseStr = new String(data, 0, bytesRead, StandardCharsets.UTF_8).trim();
                response.append(responseStr);
                // The index is recomputed over all text gathered so far, so after the loop it
                // marks the first boundary in the full reply.
                CRLFCRLF = response.indexOf("\r\n\r\n");
            }

            // A reply with no blank line throws here and is caught below.
            if (CRLFCRLF == -1) {
                throw new ProtocolHandlerException("Response did not contain CRLFCRLF. Response was:\n" + response);
            }

            String headers = response.substring(0, CRLFCRLF);
            String[] headerLines = headers.split("\r\n");

            if (headerLines.length > 0) {
                responseCode = HttpUtil.parseHttpStatusCode(headerLines[0]);
            }

            responseBody = response.substring(CRLFCRLF + "\r\n\r\n".length());
        } catch (Exception e) {
            responseBody = null;
            AppLogger.warn("PHNetworking", "Error while reading response from server." + e.toString());
        }

        return new PostResult(responseCode, responseBody);
    }
}
