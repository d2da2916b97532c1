/*
 * Holds the context, handler, HTTP client and parser that a validation task needs, with no
 * constructor, so callers assign each field directly.
 */
package com.pelvaro.client.deliveryservices.servicerecord.asynctasks.params;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;

import org.apache.http.client.HttpClient;

public class ServiceRecordValidationParams
{
	public Context context;
	public Handler handler;
	public HttpClient httpClient;
	public ServiceRecordParser parser;
}
