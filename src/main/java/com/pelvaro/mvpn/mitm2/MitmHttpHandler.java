/*
 * Serves one plain-HTTP request taken by the local proxy: it optionally validates and then
 * preprocesses the request, works out the target host and port, and opens or reuses an outgoing
 * ProxyConnection kept in the HttpContext under wrappedSocket. It then rewrites the request for
 * that connection and sends it, resending with an Authorization header while responses carry a
 * challenge header. The final response is copied into the caller's response, with a cookie added
 * from a Location SID, and keepalive is set from the reuse strategy. A KerberosAuthException
 * triggers a reconnect to the gateway and a full retry, and a HandlerException goes to the
 * cookie-expired handling.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.proxy.WebViewClientProxy;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

import app.mitm.HttpLogUtils;
import logging.Logger2;
import gateway.ProxySession;

public class MitmHttpHandler extends BaseHandler {

	private static Logger2 log = Logger2.getInstance();

	private final HttpParams params = new BasicHttpParams()
	.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000)
	.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
	.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
	.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
	.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "Citrix/1.1");

	/**
	 * Decides after each response whether the client connection may stay open; the result is
	 * stored in the context under keepalive.
	 */
	private final ConnectionReuseStrategy reuseStrategy;

	/**
	 * context, mitmClient and host are inherited fields; host is passed first to every
	 * mitmClient.connect call that openConnection makes.
	 */
	public MitmHttpHandler(ConnectionReuseStrategy reuseStrategy,
			Context context,
			ConnectionFactory mitmClient, String host) {

		this.reuseStrategy = reuseStrategy;
		this.context = context;
		this.mitmClient = mitmClient;
		this.host = host;
	}

	/**
	 * Sends req over the connection stored in ctx, using a fresh processor and context that carry
	 * only modeSwitching and that connection, plus whatever interceptors addResponseInterceptors
	 * adds. It returns null on UnknownHostException, which ends the resend loop in handle; other
	 * I/O and HTTP failures propagate unchecked.
	 */
	private HttpResponse executeRequest(HttpRequest req, HttpResponse resp,
			final HttpContext ctx, String remoteHost, int remotePort) {

		// openConnection must have stored a connection here first, or sendRequest is called on
		// null.
		ProxyConnection newCon = (ProxyConnection)ctx.getAttribute("wrappedSocket");
		HttpResponse httpResp = null;

		try {
			BasicHttpProcessor executeProcessor = new BasicHttpProcessor();
			HttpContext executeContext = new BasicHttpContext();

			Boolean modeSwitching = (Boolean)ctx.getAttribute("modeSwitching");
			executeContext.setAttribute("modeSwitching", modeSwitching);

			ProxyConnection con = (ProxyConnection)ctx.getAttribute("wrappedSocket");
			executeContext.setAttribute("wrappedSocket", con);

			addResponseInterceptors(ctx, con, modeSwitching, executeProcessor,
					this.context);
			httpResp = newCon.sendRequest(req, executeProcessor, executeContext);

		} catch (UnknownHostException uhe) {

			log.error("MVPN-MITM-HttpHandler", uhe.getLocalizedMessage(), uhe);

		} catch (IOException | HttpException e) {
			throw rethrow(e);
		}

		return httpResp;
	}

	/**
	 * Reuses the context's connection while it is open; otherwise it connects through mitmClient
	 * and stores the result in ctx, so later requests in the same context reuse it. Each failure
	 * type is logged at its own level and rethrown, and the outer catch passes everything on
	 * without a throws clause.
	 */
	public ProxyConnection openConnection(final HttpContext ctx, String remoteHost,
			int remotePort) {
		try {
			ProxyConnection con = (ProxyConnection)ctx.getAttribute("wrappedSocket");
			if (con==null || !con.isOpen()) {
				try {

					con = mitmClient.connect(host, remoteHost, remotePort,
							ctx);
				} catch (SSLException sslproxyException) {

					log.info("MVPN-MITM-HttpHandler", remoteHost + " throws SSLException:"
							+ sslproxyException.getLocalizedMessage());

					throw sslproxyException;
				} catch (UnknownHostException unknownHostException) {
					log.error("MVPN-MITM-HttpHandler", "UnknownHostException", unknownHostException);
					throw unknownHostException;
				} catch (IOException ioException) {

					log.warn("MVPN-MITM-HttpHandler", ioException.getLocalizedMessage());

					throw ioException;
				}

				ctx.setAttribute("wrappedSocket", con);

				log.info("MVPN-MITM-HttpHandler", "Outgoing connection to " + con.getClientSocket().getInetAddress());

				// A new connection requires the context to already hold mitmsocket, since its
				// toString is called here.
				Socket mitmsocket = (Socket)ctx.getAttribute("mitmsocket");
				log.info("MVPN-MITM-HttpHandler", "httpOpen "+mitmsocket.toString());

			}

			return con;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}



	@Override
	public void handle(HttpRequest req, HttpResponse resp,
			HttpContext ctx)
					{

		try {

			if(WebViewClientProxy.isRequestCheckEnabled()) {

				if (!Helper.isValidRequest(req)) {
					log.warn("MVPN-MITM-HttpHandler", "Invalid Request: Closing connection...");
					Helper.closeConnection(ctx);
					return;
				}	
			}

			Helper.processRequest(req);

			// Host and port come from the context; a missing port becomes 80 before the http base
			// URL is built, and a relative request URI is resolved against that base.
			String remoteHost = (String) ctx.getAttribute("remoteHost");
			Integer serverPort = (Integer) ctx.getAttribute("remotePort");

			HttpRequest sendRequest = null;

			if (serverPort == null) {
				serverPort = 80;
			}

			final String str = new String("http");
			final String urlStr = UriUtils.buildBaseUrl(str, remoteHost,
					Integer.toString(serverPort));
			URI uri = null;
			uri = UriUtils.parseUri(req.getRequestLine().getUri(), urlStr);

			log.verbose("MVPN-MITM-HttpHandler", " uri post sanity : "
					+ (uri == null ? " null " : uri));

			String remHostName = null;
			int remPort = 80;
			// Port -1 means the URI gave none, so 80 is used. With no host in the URI the Host
			// header supplies it: example.com:8080 splits into host example.com and port 8080,
			// while example.com alone keeps the earlier port.
			if (uri != null) {
				remPort = uri.getPort()==-1?80:uri.getPort();

				remHostName = uri.getHost();
				if (remHostName == null) {
					Header host = req.getFirstHeader("HOST");
					String hostValue = host.getValue();
					String[] hostPort = hostValue.split(":");
					remHostName = hostPort[0];
					if(hostPort.length > 1) {
						remPort = Integer.parseInt(hostPort[1]);	
					}
				} 					
			} 
			// When neither source yields a host, nothing is sent and resp stays untouched.
			if (null != remHostName) {  
				final ProxyConnection mitmCon = openConnection(ctx, remHostName, remPort);					
				
				// A null rewrite ends handling with resp unchanged.
				sendRequest = mitmCon.rewriteRequest(req, "http", remHostName, Integer.toString(remPort), ProxySession.getInstance(), ctx);								
				if(sendRequest == null) {
					log.warn("MVPN-MITM-HttpHandler", "SendRequest is null, unable to proceed.");
					return;
				}
				
				HttpResponse tempResp = null;
				// A response with a non-empty CustomPKOpChallengeResponse header has that value,
				// after the fixed scheme token, set as the Authorization header, and the request
				// goes out again. Its entity is consumed first so the connection is free for the
				// resend. The first response without the header, or a null from executeRequest,
				// ends the loop.
				while ((tempResp = executeRequest(sendRequest, resp, ctx, remHostName, remPort)) != null) {
					
					if (tempResp != null) {
						Header customResponseHeader = tempResp.getFirstHeader("CustomPKOpChallengeResponse");
						if (customResponseHeader != null && !TextUtils.isEmpty(customResponseHeader.getValue())) {							
							sendRequest.setHeader("Authorization", "CitrixPKOp " + customResponseHeader.getValue());							
							final HttpEntity tempResponseEntity = tempResp.getEntity();
							if (tempResponseEntity != null) {						
								try {
									tempResponseEntity.consumeContent();
								} catch (IOException e) {
									throw rethrow(e);
								}
							}							
						} else {
							break;
						}
					}
				}
				
				HttpResponse httpResp = tempResp;
				
				// Null means executeRequest hit UnknownHostException; resp is left as it was.
				if (httpResp == null) {
					return;
				}
			

				// Only the first Location value containing &SID= is used: for ...&SID=abc, the
				// text after the five-character marker, abc, becomes the ACNODEID value of a
				// Set-Cookie header added to the response.
				Header locHeaders[] = httpResp.getHeaders("Location");
				if (locHeaders != null) {
					for (Header header : locHeaders) {
						String hdrVal = header.getValue();
						int index = -1;
						if ((index = hdrVal.indexOf("&SID=")) >= 0) {
							String acNodeID = String.format(
									"ACNODEID=%s; Path=/; HttpOnly; Secure",
									hdrVal.substring(index + 5));
							log.info("MVPN-MITM-HttpHandler",
									"Inserting Set-Cookie for ACNODEID");
							httpResp.addHeader("Set-Cookie", acNodeID);
							break;
						}
					}
				}
				HttpLogUtils.logResponse(httpResp);
				// Status line, headers and entity object are handed to the caller's response as
				// they are; the entity is not read here.
				resp.setStatusLine(httpResp.getStatusLine());
				resp.setHeaders(httpResp.getAllHeaders());
				resp.setEntity(httpResp.getEntity());

				// Computed after the copy, so the reuse decision sees the final status and
				// headers, including any added cookie.
				ctx.setAttribute("keepalive",
						reuseStrategy.keepAlive(resp, ctx));	
			}else {
				log.warn("MVPN-MITM-HttpHandler", "Host is null, unable to proceed.");
			}

		} catch (KerberosAuthException kfe) {		

			log.info("MVPN-MITM-HttpHandler", "KerberosAuthException caught.Resend the request using SB");

			boolean status = false;
			// The worker stored in ctx reconnects to the session's gateway host, using 443 when
			// the gateway has no explicit port. On success the whole request is handled again from
			// the start; on failure resp stays untouched.
			MitmServer.ConnectionWorker worker = (MitmServer.ConnectionWorker) ctx.getAttribute("worker");
			String hostName = ProxySession.getInstance().getGatewayHost().getHostName();
			int	port = ProxySession.getInstance().getGatewayHost().getPort();
			port = (port == -1)? 443 : port;

			status = worker.reconnect(ctx, hostName, port, "AG");

			if (status) {
				handle (req, resp, ctx);
			}

		}
		catch(HandlerException he) {
			// The request, response, context and exception go to handleCookieExpired, provided by
			// the base handler.
			handleCookieExpired(req, resp, ctx, he);			


		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so checked exceptions such as
		// IOException pass through handle without being declared.
		throw (T) thrown;
	}

}
