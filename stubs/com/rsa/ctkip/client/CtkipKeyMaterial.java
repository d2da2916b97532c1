// Stand-in for the soft-token library's CtkipKeyMaterial (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// the HTTP connection CtkipClient2 talks CT-KIP over; android/http/HttpConnection implements it. Its
// open/set-post names stand for CtkipClient2's get/reset ones.
package com.rsa.ctkip.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CtkipKeyMaterial {
    void open(String url) throws IOException;

    void setHeader(String field, String value) throws IOException;

    void setPostMethod() throws IOException;

    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    int getResponseCode() throws IOException;

    int getContentLength() throws IOException;

    void close() throws IOException;

    default void reset() throws IOException {
        setPostMethod();
    }

    default OutputStream getOutputStream() throws IOException {
        return openOutputStream();
    }

    default InputStream getInputStream() throws IOException {
        return openInputStream();
    }
}
