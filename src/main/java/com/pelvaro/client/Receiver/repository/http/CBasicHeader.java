/*
 * Thin BasicHeader subclass; the Header constructor copies only the name and value into a new
 * header.
 */
package com.pelvaro.client.Receiver.repository.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class CBasicHeader extends BasicHeader
{
    public CBasicHeader(Header header)
    {
        this(header.getName(), header.getValue());
    }

    public CBasicHeader(String name, String value)
    {
        super(name, value);
    }
}
