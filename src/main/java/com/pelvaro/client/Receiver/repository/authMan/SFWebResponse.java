/*
 * Holds a nullable response body stream and a nullable header list, both fixed at construction.
 * SFWebAjaxResponse builds on it.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.http.CBasicHeader;

import java.io.InputStream;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")

public class SFWebResponse {
    @Nullable
    private final InputStream mInputStream;

    @Nullable
    private final ArrayList<CBasicHeader> mHeaders;

    /**
     * Both references are stored as given, without copying, so later changes to the list by the
     * caller show through getHeaders.
     */
    public SFWebResponse(@Nullable InputStream inputStream, @Nullable ArrayList<CBasicHeader> headers) {
        mInputStream = inputStream;
        mHeaders = headers;
    }

    @Nullable
    public InputStream getInputStream() {
        return mInputStream;
    }

    @Nullable
    public ArrayList<CBasicHeader> getHeaders() { return mHeaders; }
}
