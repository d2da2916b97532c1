/*
 * Shared base for request handlers with two helpers. handleCookieExpired tries to recover from an
 * expired gateway session by reconnecting and then rerunning handle for the same request. In three
 * listed client types it rethrows the exception at once instead. addResponseInterceptors picks
 * response interceptors from the UrlRewritten flag in the session context, the connection mode and
 * the setCustomHeaders flag.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.os.ConditionVariable;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.MamState;

import gateway.ProxySession;
import logging.Logger2;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public abstract class BaseHandler implements HttpRequestHandler {
	/**
	 * Android context, used for the SDK lookup and for reconnecting; the HttpContext parameters
	 * named context shadow it.
	 */
	protected Context context;
	/**
	 * Host and connection factory handed to GatewayReconnector.reconnect when a session must be
	 * re-established.
	 */
	protected String host;
	protected ConnectionFactory mitmClient;
	private static Logger2 logger = Logger2.getInstance();

	/**
	 * Every path that does not succeed ends by throwing the original exception e, including
	 * failures inside connect, reconnect or the retried handle; only a successful retry returns
	 * normally.
	 */
	void handleCookieExpired(final HttpRequest  request,  final HttpResponse  response,
							 final HttpContext  context,   final HandlerException e) {
		MamState.MAMClientType mode =  MamSdk.getInstance(this.context, null).getMamClientType();
		logger.warning("MVPN-MITM-BaseHandler", "Cookie Expired- HTTP request failed. now mode is " + mode);

		// In Secure Hub, Intune or unknown mode the connection is not re-established here
		if ((MamState.MAMClientType.SECURE_HUB == mode) || (MamState.MAMClientType.INTUNE == mode) ||
			(MamState.MAMClientType.UNKNOWN == mode)) {
			logger.verbose("MVPN-MITM-BaseHandler", "secure-hub/INTUNE mode should not re-establish connection, should call secure-hub/INTUNE to re-auth to NSG");
			throw e;
		}

		try {
			ConditionVariable opened = new ConditionVariable();

			GatewayReconnector.connect(this.context, opened);
			// Both contexts are passed: the HttpContext of the failed request and the Android
			// context.
			if (GatewayReconnector.reconnect(context, this.context, this.host, this.mitmClient)) {
				// Reprocesses the same request and response objects after a successful reconnect.
				this.handle(request, response, context);
			} else {
				throw e;
			}
		} catch (Exception ex) {
			logger.error("MVPN-MITM-BaseHandler", "Cookie Expired handling failed. User will see cookie expired error in UI");

			throw e;
		}
	}

	void addResponseInterceptors(HttpContext sessionContext, ProxyConnection nsgConnection,
								 Boolean setCustomHeaders, BasicHttpProcessor proxyHttpProcessor, Context context) {

		ProxySession proxySession = ProxySession.getInstance();

		// Stays empty when there is no proxy session.
		String sessionCookie = "";

		if (proxySession != null) {
			sessionCookie = proxySession.getSessionCookie();
		}

		boolean interceptorAdded = false;

		// The attribute is unboxed directly, so it must already be set on this context, as
		// AgRequestRewriter does for bypassed and rewritten requests.
		boolean isUrlReWritten = (boolean) sessionContext.getAttribute("UrlRewritten");
		if (isUrlReWritten) {
			// Rewritten requests in AG mode get the SSL error, session-expiry and Kerberos
			// interceptors, in that order. When setCustomHeaders is true, certificate import is
			// added after them. Other modes add nothing here.
			if ((nsgConnection.isMode( "AG")) && (!setCustomHeaders)) {
				proxyHttpProcessor.addResponseInterceptor(new SslErrorInterceptor());
				proxyHttpProcessor.addResponseInterceptor(new SessionExpiredInterceptor(sessionCookie));
				proxyHttpProcessor.addResponseInterceptor(new KerberosInterceptor(context));
				interceptorAdded = true;
			} else if ((nsgConnection.isMode("AG")) && (setCustomHeaders)) {
				proxyHttpProcessor.addResponseInterceptor(new SslErrorInterceptor());
				proxyHttpProcessor.addResponseInterceptor(new SessionExpiredInterceptor(sessionCookie));
				proxyHttpProcessor.addResponseInterceptor(new KerberosInterceptor(context));
				proxyHttpProcessor.addResponseInterceptor(new CertImportInterceptor());
				interceptorAdded = true;
			}
		} else {
			// Requests that were not rewritten get the SSL error and Kerberos interceptors only in
			// direct mode with setCustomHeaders; the session-expiry check is not added.
			if ((nsgConnection.isMode( "direct")) && (setCustomHeaders)) {
				proxyHttpProcessor.addResponseInterceptor(new SslErrorInterceptor());
				proxyHttpProcessor.addResponseInterceptor(new KerberosInterceptor(context));

				interceptorAdded = true;
			}
		}

		if (interceptorAdded) {
			logger.debug("MVPN-MITM-BaseHandler","Response interceptor added");
		} else {
			logger.debug("MVPN-MITM-BaseHandler","No Response interceptor");
		}
	}

}
