package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HttpTransaction - helper class used to make HTTP requests and return HTTP responses.
 *
 */
public class HttpTransaction {
    /**
     * Null until execute() reads an entity, and stays null when the body read is skipped or the
     * response has no entity.
     */
    private byte[] body;
    /**
     * Null before execute() and after reset(); header lookups then throw a NullPointerException.
     */
    private Header[] headers;
    private int statusCode;
    private HttpRequestBase request;
    private HttpRequestHandler2 handler;

    public HttpTransaction(HttpRequestHandler2 handler) {
        this.handler = handler;
    }

    /**
     * Adds the given headers to the request.
     */
    public void addHeaders(Header[] requestHeaders) {
        // Requires setRequest() first; the headers go onto the current request object.
        HttpUtils.applyHeaderArray(request, requestHeaders);
    }

    /**
     * Checks if the response header Content-Type matches the provided regular
     * expression.
     *
     * @param regex The regular expression.
     * @return true if the Content-Type header matches the regular expression
     * provided.
     */
    public boolean isContentType(String regex) {
        String value = getHeader("Content-Type");
        return HttpUtils.matchesContentType(value, regex);
    }

    /**
     * Returns the headers from the response.
     */
    public Header[] getHeaders() {
        return headers;
    }

    /**
     * The URL.
     */
    public String getUrl() {
        // Null when no request has been set, for example right after reset().
        return request == null ? null : request.getURI().toString();
    }

    /**
     * Returns a byte array to the message body.
     *
     * @return byte array to the message body.
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * Gets the value of a header. This is case-insensitive. If the header doesn't exist, then return
     * an empty String.
     */
    public String getHeader(String header) {
        return getHeaderOrDefault(header, "");
    }

    /**
     * Returns the first header whose name matches case-insensitively; later duplicates are
     * ignored.
     */
    public String getHeaderOrDefault(String header, String defaultValue) {
        String fixedCase = header;

        for (Header h : headers) {
            if (fixedCase.equalsIgnoreCase(h.getName())) {
                return h.getValue();
            }
        }

        return defaultValue;
    }

    /**
     * Returns the HTTP status code of the response.
     *
     * @return The HTTP status code of the response.
     */
    public int getStatusCode2() {
        return statusCode;
    }

    /**
     * @return the message body as a String.
     */
    public String getBodyAsString() throws AuthManException {
        String s;
        // A missing body is reported as a protocol error instead of being decoded as empty text.
        if (body == null) {
            throw AuthManException.protocolError("Could not decode a UTF8 response from the server - No message body!");
        }

        try {
            s = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw AuthManException.protocolError("Could not decode a UTF8 response from the server");
        }

        return s;
    }

    /**
     * Resets the HttpTransaction for re-use to make another HTTP request.
     */
    public void reset() {
        request = null;
        statusCode = 0;
        headers = null;
        body = null;
    }

    public void execute() throws AuthManException {
        execute(false);
    }


    /**
     * Executes the request.
     *
     * @param skipBodyRead true to leave the response body unread
     */
    @SneakyThrows
    public void execute(boolean skipBodyRead) throws AuthManException {
        // Failures from the handler propagate unchecked through @SneakyThrows.
        HttpResponse response = ProxyAwareHttpClient.executeRequest(handler, request,
                "During HttpTransaction.sendAndReceive");
        statusCode = response.getStatusLine().getStatusCode();

        // Status and headers are stored before the body read, so they remain available even when
        // reading the body throws.
        headers = response.getAllHeaders();

        try {
            // The transaction may skip reading the body.
            if (skipBodyRead) {
                // Clears any body left from an earlier execute, so a skipped read never exposes
                // stale data.
                this.body = null;
            } else {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream is = entity.getContent();
                    body = IOUtils.toByteArray(is);
                }
            }
        } catch (IOException e) {
            throw AuthManException.networkEntityReadError(e, "During HttpTransaction.sendAndReceive");
        } finally {
            // This is required in any case.
            HttpUtils.consumeEntity(response);
        }
    }

    /**
     * Sets the Accept header.
     *
     * @param accept the value to set Accept to.
     */
    public void setAccept(String accept) {
        request.setHeader("Accept", accept);
    }

    /**
     * Sets the Content-Type header.
     *
     * @param contentType the value to set Content-Type to.
     */
    public void setContentType(String contentType) {
        request.setHeader("Content-Type", contentType);
    }

    /**
     * Sets the entity to the request. Applies to POST methods only.
     *
     * @param entity the entity.
     */
    public void setEntity2(HttpEntity entity) {
        // Requests that are not POST silently ignore the entity.
        if (request instanceof HttpPost) {
            ((HttpPost)request).setEntity(entity);
        }
    }

    /**
     * Sets the HTTPRequestBase.
     */
    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }
}
