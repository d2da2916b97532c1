/*
 * Logs HTTP requests and responses through Utils.amLog when the request URI contains one of the
 * UrlsOfInterest substrings. The public trace methods check that filter, then log the request or
 * status line, the headers and the body. Bodies are copied into a BufferedHttpEntity that is set
 * back on the message, so the caller can still read the content after it has been logged. Bodies
 * longer than 4000 characters are logged in numbered chunks.
 */
package com.pelvaro.auth.impl.trace;

import com.pelvaro.auth.impl.Utils;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpTraceUtils {

	/**
	 * Substrings matched against the full request URI; while this is null, isInteresting returns
	 * false and nothing is traced.
	 */
	private static String[] UrlsOfInterest = null;

	private static void log(String s) {
		Utils.amLog(s);
	}

	private static boolean isInteresting(HttpRequestBase request) {

		boolean interesting = false;

		if (UrlsOfInterest != null) {
			String url = request.getURI().toString();
			for (String urlOfInterest : UrlsOfInterest) {
				// Plain substring match, so an entry matches anywhere in the URI, including the
				// host and query string.
				if (url.contains(urlOfInterest)) {
					interesting = true;
					break;
				}
			}
		}
		return interesting;
	}

	public static void traceInterestingRequest(HttpRequestBase request) {
		try {
			if (isInteresting(request))
				traceRequest(request);
		} catch (Exception ex) {
			log("Encountered problem tracing HttpRequestBase: " + ex);
		}
	}

	public static void traceInterestingResponse(HttpRequestBase request,
			HttpResponse httpResponse) {
		try {
			if (isInteresting(request)) {
				traceResponse(request.getURI(), httpResponse);
			}

		} catch (Exception ex) {
			log("Encountered problem tracing HttpResponse: " + ex);
		}
	}

	private static void traceRequest(HttpRequestBase request) throws Exception {
		log("############# Http Request For URL: '"
				+ request.getURI().toString() + "'##############");
		log("Request Line: '" + request.getRequestLine() + "'");
		for (Header h : request.getAllHeaders())
			log(" '" + h.getName() + "' : '" + h.getValue() + "'");
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = getRequestEntity((HttpEntityEnclosingRequest) request);
			traceHttpEntity(entity);

		}
	}

	/**
	 * Unlike traceInterestingResponse, this public method applies no URL filter.
	 */
	public static void traceResponse(URI uri, HttpResponse httpResponse)
			throws Exception {
		log("############# Http Response For URL: '" + uri.toString()
				+ "'##############");
		log("Status Line: '" + httpResponse.getStatusLine() + "'");
		traceHeaders(httpResponse.getAllHeaders());
		HttpEntity entity = getResponseEntity(httpResponse);
		traceHttpEntity(entity);

	}

	private static HttpEntity getResponseEntity(HttpResponse httpResponse)
			throws Exception {
		HttpEntity entity = httpResponse.getEntity();
		BufferedHttpEntity newEntity;

		if (entity == null) {
			newEntity = null;
		} else {
			try {
				// Buffering reads the whole original stream into memory; putting the buffered
				// entity back on the response is what lets the caller read the body again after
				// traceHttpEntity has consumed it.
				newEntity = new BufferedHttpEntity(entity);
				httpResponse.setEntity(newEntity);
			} catch (Exception ex) {
				log("############# Failed to duplicate entity ##############");
				// The rethrown exception is caught and logged by traceInterestingResponse.
				throw ex;
			}
		}
		return newEntity;
	}

	private static HttpEntity getRequestEntity(HttpEntityEnclosingRequest httpRequest)
			throws Exception {
		HttpEntity entity = httpRequest.getEntity();
		BufferedHttpEntity newEntity;

		if (entity == null) {
			newEntity = null;
		} else {
			newEntity = new BufferedHttpEntity(entity);
			httpRequest.setEntity(newEntity);
		}
		return newEntity;
	}

	private static void traceHttpEntity(HttpEntity entity) {
		if (entity == null)
			log("(No HTTP body content)");
		else {
			log("Body:");
			try {
				// UTF-8 is the fallback charset used when the entity declares none.
				String entityContents = EntityUtils.toString(entity, "UTF-8");
				traceLongString(entityContents);
			} catch (Exception ex) {
				log("HttpEntity could not be converted to UTF8 ");
			}

		}
	}

	private static void traceHeaders(Header[] headers) {

		log("Headers:");
		if (headers == null) log("The headers object is null");
		for (Header h : headers) {
			log(" '" + h.getName() + "' : '" + h.getValue() + "'");
		}
	}

	private static void traceLongString(String s) {

		StringBuffer sb = new StringBuffer(s);
		final int maxSegment = 4000;
		int totalLength = sb.length();

		if (totalLength > maxSegment) {

			// For a 9000-character body, maxIndex is 2 and the chunks cover 0 to 4000, 4000 to
			// 8000 and 8000 to 9000.
			final int maxIndex = totalLength / maxSegment;

			log("length = " + totalLength);

			for (int i = 0; i <= maxIndex; i++) {
				int startSegment = i * maxSegment;
				int endSegment = (i + 1) * maxSegment;
				// The last chunk runs to the end of the buffer, because its nominal end would pass
				// the string's length.
				if (endSegment >= totalLength) {
					// final chunk we need the rest of the buffer
					log("chunk " + i + " of " + maxIndex + ":\r\n"
							+ sb.substring(startSegment));
				} else {
					log("chunk " + i + " of " + maxIndex + ":\r\n"
							+ sb.substring(startSegment, endSegment));
				}
			}
		} else
			log(s);

	}
}
