package http;

import com.pelvaro.mvpn.error.GatewayException;

public class HttpMessage
{
    private RequestLine requestLine;
    private StatusLine statusLine;
    private HttpHeaders requestHeaders;
    private HttpHeaders responseHeaders;
    private byte[] body;
    private boolean finished = false;
    private boolean headersRead = false;
    private final StringBuilder rawRequest = new StringBuilder();
    private final StringBuilder rawResponse = new StringBuilder();

    public HttpMessage()
    {

    }

    public void setRequestHeaders(HttpHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void appendRawRequest(String rawRequest)
    {
        this.rawRequest.append(rawRequest).append("\r\n");
    }

    public void setHeadersRead(boolean headersRead) {
        this.headersRead = headersRead;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public boolean isHeadersRead() {
        return headersRead;
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    public void setResponseHeaders(HttpHeaders responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public void appendRawResponse(String rawResponse)
    {
        this.rawResponse.append(rawResponse).append("\r\n");
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setRequestLine(String requestLineStr) throws GatewayException {
        this.requestLine = new RequestLine(requestLineStr);
    }

    public byte[] getBody() {
        return body;
    }

    public HttpHeaders getRequestHeaders() {
        return requestHeaders;
    }

    public void setStatusLine(String statusLineStr) throws GatewayException {
        this.statusLine = new StatusLine(statusLineStr);
    }

    public String getRawRequest() {
        return rawRequest.toString();
    }

    public HttpHeaders getResponseHeaders() {
        return responseHeaders;
    }

    public String getRawResponse() {
        return rawResponse.toString();
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public boolean isFinished() {
        return finished;
    }
}
