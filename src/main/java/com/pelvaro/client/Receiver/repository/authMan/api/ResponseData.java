package com.pelvaro.client.Receiver.repository.authMan.api;

import org.apache.http.HttpResponse;

import java.io.InputStream;

/**
 * A downloaded document's content stream together with the HTTP response it came in, whose
 * headers the caller reads (X-StoreFront-InstanceId).
 */
public class ResponseData {
    private final HttpResponse responseData;
    private final InputStream inputStream;

    public ResponseData(HttpResponse responseData, InputStream inputStream) {
        this.responseData = responseData;
        this.inputStream = inputStream;
    }

    public HttpResponse getResponseData() {
        return responseData;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
