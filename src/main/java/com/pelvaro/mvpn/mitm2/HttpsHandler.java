/*
 * Serves one intercepted HTTPS request at a time. It checks and prepares the request, opens an
 * upstream ProxyConnection when the context has none yet, rewrites the request for the target host
 * and forwards it. It then copies the upstream status, headers and entity into the server
 * response. The HttpContext carries state across requests on the same client connection:
 * "wrappedSocket", "remoteHost", "remotePort", "modeSwitching", "worker" and "keepalive", and the
 * worker reads the last of these after each request. Kerberos and client-certificate exceptions
 * make it reconnect through the worker and then call handle again.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.proxy.WebViewClientProxy;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

import logging.Logger2;
import gateway.ProxySession;
import app.mitm.HttpLogUtils;

public class HttpsHandler extends BaseHandler 
{
	private final String tag = "MVPN-MITM-HttpsHandler";

	private final ConnectionReuseStrategy connectionReuseStrategy;
	private static Logger2 logger2 = Logger2.getInstance();
	/**
	 * The connectionType string is kept in the inherited host field and later passed as the first
	 * argument of mitmClient.connect, not used as a host name.
	 */
	public HttpsHandler(ConnectionReuseStrategy connectionStrategy, String connectionType, Context context, ConnectionFactory sf)
	{
		this.connectionReuseStrategy = connectionStrategy;
		this.context = context;
		mitmClient = sf;
		host = connectionType;
	}
	
	/**
	 * Sends the rewritten request over the context's ProxyConnection. It returns null when the
	 * target host can't be resolved, which handle treats as a reason to stop without filling the
	 * response.
	 */
	private HttpResponse forwardRequest(HttpRequest sendRequest, HttpResponse response, HttpContext context) throws IOException, HttpException
	{

		HttpResponse targetResponse = null;
		ProxyConnection proxyConnection = (ProxyConnection) context.getAttribute("wrappedSocket");

		try
		{
			// Use on connection level interceptors to manage host specific
			// handling
			final BasicHttpProcessor httppr = new BasicHttpProcessor();

			// A fresh client context per send means only the mode flag and the connection reach
			// the upstream side.
			final HttpContext clientContext = new BasicHttpContext();

			// Carry the mode switching flag and the connection over to the client context.
			Boolean modeSwitching = ((Boolean) context
					.getAttribute("modeSwitching"));
			clientContext.setAttribute("modeSwitching", modeSwitching);
			clientContext.setAttribute("wrappedSocket", proxyConnection);
			// Interceptors are added to httppr before sending so that they run on this upstream
			// response.
			addResponseInterceptors(context, proxyConnection, modeSwitching,
					httppr, this.context);
			targetResponse = proxyConnection.sendRequest(sendRequest, httppr, clientContext);

		}catch (UnknownHostException ue) {
			logger2.error(tag,ue.getLocalizedMessage(), ue);
		}  

		return targetResponse;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response,HttpContext context) throws HttpException, IOException
	{
		HttpResponse targetResponse;
		ProxyConnection proxyConnection; 
		try
		{
			HttpRequest sendRequest;
			if(WebViewClientProxy.isWebViewMode()){
				/*
				 *  For Webview
				 */

				if (Helper.isValidRequest(request) == false) { 
					logger2.warn(tag,"Invalid Request: Closing connection...");
					Helper.closeConnection(context);
					return;
				}
			}
			Helper.prepareRequest(request);
			proxyConnection = (ProxyConnection) context.getAttribute("wrappedSocket");
			if (proxyConnection == null) 
			{
				// This path needs a Host header; "example.com:8443" gives host example.com and
				// port 8443, while "example.com" alone keeps 443.
				String[] split = request.getFirstHeader("HOST").getValue().split(":");
				String remoteHost = split[0];
				int remotePort = 443; //Default port
				if (split.length > 1) 
				{
					remotePort = Integer.parseInt(split[1]);
				}

				// Stored so later requests on the same connection, and the client-certificate
				// retry, can reuse the target after the connection already exists.
				context.setAttribute("remoteHost", remoteHost);
				context.setAttribute("remotePort", remotePort);
				proxyConnection = mitmClient.connect(host, remoteHost, remotePort, context);
			} 
			String hostName = (String) context.getAttribute("remoteHost");
			Integer port = (Integer) context.getAttribute("remotePort");

			// A missing port falls back to 443, so host a.b with no stored port yields a base URL
			// built from "https", "a.b" and "443".
			String targetBaseUri = UriUtils.buildBaseUrl("https",hostName, Integer.toString((port != null) ? port : 443));
			URI uri = UriUtils.parseUri(request.getRequestLine().getUri(), targetBaseUri);//Relative uri for HTTP Client
			logger2.debug(tag," uri post sanity : " +(uri != null ? uri : " null "));
			// Falls back to https when parsing gave no URI or a URI without a scheme.
			String scheme = (uri != null && uri.getScheme() != null) ? uri.getScheme() : "https";
			sendRequest = proxyConnection.rewriteRequest(request, scheme, hostName,Integer.toString((port != null) ? port : 443), ProxySession.getInstance(), context);
			if (sendRequest != null) 
			{
				// Resends as long as the upstream answer carries a non-empty challenge header; any
				// other answer ends the loop.
				while(true)
				{
					targetResponse = forwardRequest(sendRequest, response,context);
					
					if(targetResponse == null)
					{
						return;
					}
					
					// PKOp challenge: resend the request with the challenge response as authorization
					Header customPKOpChallengeHeader = targetResponse.getFirstHeader("CustomPKOpChallengeResponse");
					if(customPKOpChallengeHeader == null || TextUtils.isEmpty(customPKOpChallengeHeader.getValue()))
						break;
					// setHeader replaces any earlier Authorization value, so each resend carries
					// only the latest challenge answer.
					sendRequest.setHeader("Authorization", "CitrixPKOp " +customPKOpChallengeHeader.getValue());
					targetResponse.removeHeaders("CustomPKOpChallengeResponse");
					HttpEntity entity = targetResponse.getEntity();
					// The old body is read out before the same connection is used for the resend.
					if (entity != null)
						entity.consumeContent();
				}
			} 
			else 
			{
				logger2.warn(tag, "sendRequest is null");
				targetResponse = null;
			}

			if (targetResponse != null) 
			{
				Header[] locationHeaders = targetResponse.getHeaders("Location");
				// Add an ACNODEID cookie built from the SID query parameter of a Location header
				if ((locationHeaders != null) && (locationHeaders.length != 0)) 
				{
					for (Header header: locationHeaders)
					{
						// For a Location ending in "?a=1&SID=xyz" the cookie becomes ACNODEID=xyz.
						// Everything after "&SID=" is taken, later parameters included, and only
						// the first matching header is used.
						int index  = header.getValue().indexOf("&SID=");
						if(index >= 0 ) 
						{
							String setCookieString = String.format("ACNODEID=%s; Path=/; HttpOnly; Secure", header.getValue().substring(index + "&SID=".length()));
							logger2.debug(tag, "Inserting Set-Cookie for ACNODEID");
							targetResponse.addHeader("Set-Cookie", setCookieString);
							break;
						}
					}
				}
				HttpLogUtils.logResponse(targetResponse);
				response.setStatusLine(targetResponse.getStatusLine());
				response.setHeaders(targetResponse.getAllHeaders());
				response.setEntity(targetResponse.getEntity());
				
			}
			else
			{
				logger2.warn(tag, "targetResponse is null");
			} 

			// Computed from the server response even when no upstream response arrived;
			// serveConnection decides from this flag whether to keep serving the socket.
			boolean keepalive = connectionReuseStrategy.keepAlive(response, context);
			context.setAttribute("keepalive", keepalive);
			return;
		}
		catch(KerberosAuthException ke)
		{
			logger2.warn(tag,"KerberosAuthException caught." +
					"Resend the request using SB");
			// Retries through the gateway host, with port -1 (no port given) turned into 443. A
			// false result means the connection was already in that mode or the reconnect failed,
			// so the request is dropped.
			MitmServer.ConnectionWorker mretry = ((MitmServer.ConnectionWorker)context.getAttribute("worker"));
			String connectHostname = ProxySession.getInstance().getGatewayHost().getHostName();
			int connectPort = ProxySession.getInstance().getGatewayHost().getPort();

			if(!mretry.reconnect(context, connectHostname, connectPort == -1 ? 443 : connectPort  , "AG"))
			{
				return;
			}	  
		}
		catch (ClientCertException ce) 
		{
			logger2.debug(tag, "ClientCertException caught" );
			MitmServer.ConnectionWorker mretry = ((MitmServer.ConnectionWorker)context.getAttribute("worker"));
			String baseuriHost = (String) context.getAttribute("remoteHost");
			Integer baseUriPort = (Integer) context.getAttribute("remotePort");
			// Retries straight to the original target stored by the first request.
			if(!mretry.reconnect(context, baseuriHost, baseUriPort, "direct")){
				return;
			}
		}catch(HandlerException he)
		{
			// Cookie-expiry handling replaces the response and is never followed by a retry.
			handleCookieExpired(request, response, context, he);
			return;
		}
		// Reached only after a successful reconnect. The new connection is already in
		// "wrappedSocket", so the retry skips opening one.
		handle(request, response, context);
	}

}
