/*
 * Marker interface that adds nothing to HttpResponse and only gives the type a local name.
 */
package com.pelvaro.client.Receiver.repository.http;

import org.apache.http.HttpResponse;

public interface CHttpResponse extends HttpResponse
{
}
