/*
 * Holds HTTP header names, plus one header value, as shared string constants.
 */
package com.pelvaro.client.deliveryservices;

public class Constants {

	public static final String ACCEPT = "Accept";
	/**
	 * Wildcard media range that, used as the Accept value, admits any content type.
	 */
	public static final String ACCEPT_ALL = "*/*";
	public static final String CITRIXAUTH = "CitrixAuth";
	public static final String AUTHORIZATION = "Authorization";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
}
