/*
 * Adds a ResultType to the body stream and copied headers kept by ResponseHolder;
 * AMUtils.toResultType derives NEW_DATA or NOT_MODIFIED from the status code.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import java.io.InputStream;
import java.util.ArrayList;

import app.auth2.ResponseHolder;
import http.client.HeaderCopy;

public class SFWebCacheResponse extends ResponseHolder {
    private final ResultType resultType;

    public enum ResultType {
        NEW_DATA,
        NOT_MODIFIED,
        AUTH_SUCCESS,
        AUTH_FAILED
    }

    public SFWebCacheResponse(ResultType resultType, InputStream stream, ArrayList<HeaderCopy> headers) {
        super(stream, headers);
        this.resultType = resultType;
    }

    public ResultType getResultType() {
        return this.resultType;
    }
}
