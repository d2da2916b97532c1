package http;

import com.pelvaro.mvpn.interception.MitmLogger;
import com.pelvaro.mvpn.interception.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpProcessor
{
    private static HttpProcessor instance = null;
    private final static MitmLogger log = MitmLogger.getInstance();

    private HttpProcessor()  {
        /** This constructor is a part of the singleton pattern so we make it private */
    }

    public static int getContentLength(HttpHeaders headers)
    {
        int contentLength = -1;
        String contentLengthStr = headers.getHeader("content-length");
        if(contentLengthStr != null && !contentLengthStr.isEmpty())	
        	contentLength = Integer.parseInt(contentLengthStr.trim());
        
        return contentLength;
    }

    public static synchronized HttpProcessor getInstance() {
        if (instance == null) {
            instance = new HttpProcessor();
        }
        return instance;
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int b;
        boolean done = false;
        while( !done && (b=in.read())>-1)
        {
            // A CR not followed by LF is kept; the byte read after it is dropped.
            if(b == 13 && in.read() == 10)
                done = true;
            else
                sb.append((char)b);
        }

        return sb.toString();
    }

    private void readRequestHeaders(InputStream in, HttpMessage httpMessage) throws IOException
    {
        HttpHeaders requestHeaders = new HttpHeaders();
        log.logLine(httpMessage, "\r\n===== FROM CLIENT REQUEST STARTED AT: " + log.timestamp() + " ======");
        String line = readLine(in);
        boolean isRequestInitialized = false;
        while( !line.isEmpty() )
        {
            if(!isRequestInitialized) {
                httpMessage.setRequestLine(line);
                isRequestInitialized = true;
            }
            else {
                requestHeaders.addHeaderLine(line);
            }

            log.logLine(httpMessage, line);
            line = readLine(in);
        }

        log.logLine(httpMessage, "===== FROM CLIENT REQUEST END =====");
        httpMessage.setRequestHeaders(requestHeaders);
    }

    private byte[] readFixedBody(InputStream in, int contentLength) throws IOException
    {
        ByteArrayOutputStream msgBody = new ByteArrayOutputStream(Math.min(contentLength, 8192));
        byte[] buffer = new byte[8192];
        int remaining = contentLength;
        while(remaining > 0)
        {
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if(read == -1)
                break;
            msgBody.write(buffer, 0, read);
            remaining -= read;
        }

        return msgBody.toByteArray();
    }

    private byte[] readMultipartBody(InputStream clientInStream, String boundary, Charset charset) throws IOException
    {
        StringBuilder requestBody = new StringBuilder();
        StringBuilder requestBodyLine = new StringBuilder();
        int b;
        while((b=clientInStream.read())>-1) {
            if (b == 13) {
                requestBodyLine.append((char) b);
                if ((b = clientInStream.read()) > -1) {
                    requestBodyLine.append((char) b);
                    if (b == 10) {
                        requestBody.append(requestBodyLine);
                        requestBodyLine = new StringBuilder();
                    }
                }
                else
                    break;
            } else {
                requestBodyLine.append((char) b);
                if ((b == 45) && (requestBodyLine.toString()).endsWith(boundary)) {
                    requestBody.append(requestBodyLine);
                    break;
                }
            }
        }

        return requestBody.toString().getBytes(charset);
    }

    private byte[] readChunkedBody(InputStream in, Charset charset, HttpMessage httpMessage) throws IOException
    {
        StringBuilder requestBody = new StringBuilder();
        StringBuilder requestBodyLine = new StringBuilder();

        int b;
        String previousLine = "";
        boolean lastChunk = false;

        int expectedTrailerHeaders = 0;
        if(httpMessage.getRequestHeaders()!=null && httpMessage.getRequestHeaders().hasHeader("trailer"))
        {
            expectedTrailerHeaders = httpMessage.getRequestHeaders().getHeaderValues("trailer").size();
            log.debug("MITMv2-HttpProcessor", "Expecting " + expectedTrailerHeaders + " trailer headers...", null);
        }

        while((b=in.read())>-1)
        {
            if(b == 13)
            {
                requestBodyLine.append((char)b);
                if((b=in.read())>-1)
                {
                    requestBodyLine.append((char) b);
                    if (b == 10)
                    {
                        if ("0\r\n".equals(previousLine)) {
                            previousLine = requestBodyLine.toString();
                            lastChunk = true;
                        }

                        if(!lastChunk) {
                            requestBody.append(requestBodyLine);
                            previousLine = requestBodyLine.toString();
                            requestBodyLine = new StringBuilder();
                        }
                        else if(expectedTrailerHeaders >=1 )
                        {
                            expectedTrailerHeaders--;
                            httpMessage.getRequestHeaders().addHeaderLine(requestBodyLine.toString());
                            continue;
                        }
                        else
                            break;
                    }
                }
                else
                    break;
            } else
                requestBodyLine.append((char) b);
        }

        return requestBody.toString().getBytes(charset);
    }

    public static boolean isChunked(HttpHeaders headers)
    {
        String transferEncodingHeader = headers.getHeader("transfer-encoding");
        if(transferEncodingHeader != null && !transferEncodingHeader.isEmpty())
            return transferEncodingHeader.trim().equalsIgnoreCase("chunked");

        return false;
    }

    public void processRequest(Socket clientSocket, HttpMessage httpMessage) throws IOException
    {
        // Read the request headers
        readRequestHeaders(clientSocket.getInputStream(), httpMessage);
        if(RequestHandler.isBodyMethod(httpMessage.getRequestLine().getMethod()))
        {
            // Parse content type
            httpMessage.getRequestHeaders().parseContentType();
            // Read body:
            httpMessage.setBody(readRequestBody(clientSocket.getInputStream(), httpMessage));
        }
    }

    public void processResponse(HttpsURLConnection httpsURLConnection, HttpMessage httpMessage) throws IOException
    {
        if(httpsURLConnection == null)
            throw new IOException("Cannot parse response, invalid connection.");

        HttpHeaders responseHeaders = new HttpHeaders();
        Map<String, List<String>> responseHeadersMap = httpsURLConnection.getHeaderFields();
        if(responseHeadersMap.size()>0)
        {
            for(String headerName : responseHeadersMap.keySet())
            {
                List<String> headerValue = responseHeadersMap.get(headerName);
                if(headerName != null)
                {
                    if(headerValue!=null)
                        responseHeaders.addHeaders(headerName, headerValue);
                }
                else //Status line
                {
                    if(headerValue!=null)
                        httpMessage.setStatusLine(headerValue.get(0));
                }
            }
        }

        httpMessage.setResponseHeaders(responseHeaders);
    }

    public byte[] readRequestBody(InputStream in, HttpMessage httpMessage) throws IOException
    {
        byte[] body = null;
        int contentLength = getContentLength(httpMessage.getRequestHeaders());
        boolean isChunked = isChunked(httpMessage.getRequestHeaders());
        if(isChunked)
        {
            log.debug("MITMv2-HttpProcessor", "-> Processing request with chunk content", null);
            body = readChunkedBody(in, httpMessage.getRequestHeaders().getCharset(), httpMessage);
        }
        else if(httpMessage.getRequestHeaders().getBoundary() != null)
        {
            log.debug("MITMv2-HttpProcessor", "-> Processing request with multi-part content", null);
            final String boundary = httpMessage.getRequestHeaders().getBoundary();
            body = readMultipartBody(in, boundary, httpMessage.getRequestHeaders().getCharset());
        }
        else if(contentLength > 0)
        {
            log.debug("MITMv2-HttpProcessor", "-> Processing request with with content-length content", null);
            body = readFixedBody(in, contentLength);
        }

        return body;
    }
}
