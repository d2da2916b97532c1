/*
 * StringEntity subclass that keeps the library's constructors and adds a toString showing the
 * content encoding and content type for logs.
 */
package com.pelvaro.client.Receiver.repository.http;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class CStringEntity extends StringEntity
{

    public CStringEntity(final String content, final String charset) throws UnsupportedEncodingException {
        super(content, charset);
    }

    public CStringEntity(final String content) throws UnsupportedEncodingException {
        super(content);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CStringEntity{");
        // content encoding is usually not set, so it may be null
        sb.append("encoding:").append(getContentEncoding()).append("\n");
        // Unlike the encoding, the type is dereferenced directly, because the StringEntity
        // constructors always set a content type.
        sb.append("type:").append(getContentType().toString()).append("\n");
        sb.append('}');
        return sb.toString();
    }
}
