/*
 * Extends the stream-and-headers response with an HTTP status code and an optional stored path.
 * getData returns that path in place of the body when one is set, and closes the stream in either
 * case.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.http.CBasicHeader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SFWebAjaxResponse extends SFWebResponse {
    private final int mStatusCode;

    @Nullable
    private String mDataStorePath = null;

    public SFWebAjaxResponse(int statusCode, @Nullable InputStream inputStream, @Nullable ArrayList<CBasicHeader> headers) {
        super(inputStream, headers);
        mStatusCode = statusCode;
    }

    public int getStatusCode() { return mStatusCode; }

    /**
     * Returns null only when there is neither a stream nor a stored path. Otherwise the stored
     * path wins over the stream. The stream is closed on every call, even when it was not read.
     */
    public String getData() {
        if (this.getInputStream() == null && mDataStorePath == null)
            return null;

        String data;
        if (mDataStorePath != null) {
            data = mDataStorePath;
        } else {
            data = AMUtils.readStreamAsString(this.getInputStream());
        }
        AMUtils.closeQuietly(this.getInputStream());
        return data;
    }

    /**
     * Returns null rather than an empty map when there are no headers. Duplicate names keep the
     * last value: two headers with the same name leave only the second.
     */
    public Map<String, String> getStringHeaderMap() {
        Map<String, String> stringHeaderMap = null;
        if (getHeaders() != null && !getHeaders().isEmpty()) {
            stringHeaderMap =  new HashMap<String, String>(getHeaders().size());
            for (CBasicHeader header : getHeaders()) {
                stringHeaderMap.put(header.getName(), header.getValue());
            }
        }
        return stringHeaderMap;
    }

    public void setDataStorePath(@NonNull String cacheDataStorePath) {
        mDataStorePath = cacheDataStorePath;
    }
}
