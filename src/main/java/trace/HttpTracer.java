/*
 * Logs the request line, headers and body of HTTP exchanges through AuthUtils debug logging when
 * the request URL contains one of the configured fragments. traceRequest and traceResponse are the
 * guarded entry points: they apply the filter and turn any exception into a log line, so a tracing
 * failure is logged rather than thrown. Bodies are first wrapped in BufferedHttpEntity and put
 * back on the message, so logging reads a buffered copy and the caller can still consume the body.
 */
package trace;

import com.pelvaro.auth.impl.AuthUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpTracer {

    // URL fragments of requests to trace; null disables tracing
    private static String[] urlFilters = null;

    /**
     * Longest string logged as one line; longer bodies are split by logLongString.
     */
    private static final int MAX_LINE = 4000;	

    /**
     * Reads the whole entity into memory and swaps the buffered copy onto the request, since
     * reading a streamed entity for logging would otherwise use it up.
     */
    private static HttpEntity bufferRequestEntity(
            HttpEntityEnclosingRequest request) throws IOException
    {
        HttpEntity entity = request.getEntity();
        if (entity == null)
            return null;
        BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
        request.setEntity(bufferedEntity);
        return bufferedEntity;
    }

    private static HttpEntity bufferResponseEntity(
            HttpResponse response) throws IOException
    {
        HttpEntity entity = response.getEntity();

        if (entity == null)
            return null;

        try {
            BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
            response.setEntity(bufferedEntity);
            return bufferedEntity;
        } catch (Exception e) {
            // A buffering failure is logged and rethrown, and traceResponse then logs it again.
            log("############# Failed to duplicate entity ##############");
            throw e;
        }
    }

    private static boolean matchesUrlFilter(HttpRequestBase request) {
        if (HttpTracer.urlFilters == null) {
            return false;
        }

        String url = request.getURI().toString();

        // Uses a plain substring match: the first fragment found anywhere in the full URL enables
        // tracing.
        for (String filter : HttpTracer.urlFilters) {
            if (url.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    private static void log(String string) {
        AuthUtils.logDebugFormatted(string);
    }

    private static void logHeaders(
            Header[] headers)
    {
        log("Headers:");

        if(headers==null)
            log("The headers object is null");

        for (Header header : headers){
            log(" '" + header.getName()
                    + "' : '" + header.getValue() + "'");
        }
    }

    private static void logBody(HttpEntity entity) {
        if (entity == null) {
            log("(No HTTP body content)");
            return;
        }

        log("Body:");

        try
        {
            // The body is decoded as UTF-8; a decoding or read failure logs a single notice
            // instead of the body.
            logLongString(EntityUtils.toString(entity, "UTF-8"));
        }
        catch(Exception e)
        {
            log("HttpEntity could not be converted to UTF8 ");
        }

    }

    public static void traceRequest(HttpRequestBase request) {
        try {
            if (matchesUrlFilter(request)) {
                logRequest(request);
            }
        }
        catch (Exception e) {
            log("Encountered problem tracing HttpRequestBase: " + e);
        }
    }

    public static void traceResponse(HttpRequestBase request,
            HttpResponse response) {
        try {
            if (matchesUrlFilter(request)) {
                logResponse(request.getURI(), response);
            }
        }
        catch (Exception e) {
            log("Encountered problem tracing HttpResponse: " + e);
        }
    }

    /**
     * Splits strings longer than MAX_LINE into chunks numbered 0 to length/MAX_LINE. For example,
     * 9000 characters give chunkCount 2 and the chunks [0,4000), [4000,8000) and [8000,9000); the
     * last chunk takes the rest via substring(beginIndex).
     */
    private static void logLongString(String string) {
        StringBuffer buffer=new StringBuffer(string);
        int stringLength=buffer.length();

        if(stringLength>MAX_LINE)
        {
            int chunkCount=(stringLength/MAX_LINE);
            int beginIndex=0;
            int endIndex=0;

            log("length = "+stringLength);
            for(int i=0;i<=chunkCount;i++)
            {
                beginIndex=i*MAX_LINE;
                if(((i+1)*MAX_LINE)>=stringLength)
                {
                    log("chunk "+i+" of "+chunkCount+":\r\n"+buffer.substring(beginIndex));
                }
                else
                {
                    endIndex=(i+1)*MAX_LINE;
                    log("chunk "+i+" of "+chunkCount+":\r\n"+buffer.substring(beginIndex, endIndex));
                }
            }
        }
        else
        {
            log(string);
        }
    }

    private static void logRequest(HttpRequestBase request) throws IOException {
        log("############# Http Request For URL: '" + request.getURI().toString() + "'##############");
        log("Request Line: '" + request.getRequestLine() + "'");
        // Request headers are logged inline here rather than through logHeaders.
        for (Header header : request.getAllHeaders()) {
            log(" '" + header.getName()
                    + "' : '" + header.getValue() + "'");
        }

        // Only entity-enclosing requests such as POST can carry a body to log.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity bufferedEntity = bufferRequestEntity((HttpEntityEnclosingRequest) request);
            logBody(bufferedEntity);
        }
    }

    public static void logResponse(URI requestUri,
            HttpResponse response) throws IOException {
        log("############# Http Response For URL: '" + requestUri.toString() + "'##############");
        log("Status Line: '" + response.getStatusLine() + "'");
        logHeaders(response.getAllHeaders());
        // Buffering happens before the body is logged, so the response passed in ends up holding
        // the buffered entity.
        HttpEntity bufferedEntity=bufferResponseEntity(response);
        logBody(bufferedEntity);
    }
}
