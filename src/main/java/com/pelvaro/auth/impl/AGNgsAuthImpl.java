/*
 * Logs on to a gateway in two redirected steps and builds an AgAuthenticationData from what comes
 * back. authenticate forces the direct route, clones the stored request, sends it to "/cgi/login"
 * on the logon point host, requires a 302 and takes the NSC_AAAC session cookie from it.
 * doPostLogon then follows the Location header, reads the client type from its query string to set
 * proxy mode and VPN capability, requires a second 302, keeps its body and finds a default VPN
 * config file. The caller's forced route is put back in a finally block whether the steps succeed
 * or throw.
 */
package com.pelvaro.auth.impl;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class AGNgsAuthImpl {

	private HttpRequestBase m_request;
	private InternalRequestParams m_requestParams;
	private GatewayInfo m_gatewayInfo;

	/**
	 * A null request makes a POST to the logon point URL; a non-null one is used as the template
	 * instead. Either way m_request is only cloned later, never sent itself.
	 */
	AGNgsAuthImpl(GatewayInfo gatewayInfo, InternalRequestParams requestParams, HttpRequestBase request) {

		m_gatewayInfo = gatewayInfo;
		m_requestParams = requestParams;

		if (request != null) {
			m_request = request;
		}
		else {
			m_request = new HttpPost(gatewayInfo.getLogonPointUrl().toURI());
		}
	}

	public AgAuthenticationData authenticate()
		throws AuthManException {

		// Saved first because setForcedRoute changes the caller's own params object, which the
		// finally block must restore.
		Route passedRoute = m_requestParams.getCallerParams().getForcedRoute();

		try {
			// always use the direct route for this work
			m_requestParams.getCallerParams().setForcedRoute(Route.direct());

			// Working on a clone leaves m_request unchanged even though both setURI calls, here
			// and in doPostLogon, modify the request they are given.
			HttpRequestBase ngsReq = (HttpRequestBase)m_request.clone();

			AMUrl logonPoint = m_gatewayInfo.getLogonPointUrl();
			// The login path is resolved against the host of the logon point; the root "/" URL
			// becomes the session gateway stored in the auth data.
			AMUrl logonPointUrl = AuthHttpUtils.constructUrlFromHostRelativePath(logonPoint, "/cgi/login");
			AMUrl setClntUrl = AuthHttpUtils.constructUrlFromHostRelativePath(logonPoint, "/");

			ngsReq.setURI(logonPointUrl.toURI());

			AuthManRequestImpl requestImpl = new AuthManRequestImpl(ngsReq, m_requestParams);
			HttpResponse resp = requestImpl.execute();

			StatusLine sl = resp.getStatusLine();

			// Anything other than HTTP 302 deserves a warning
			int statusCode = sl.getStatusCode();
			// A 302 is required because doPostLogon depends on the Location header of this
			// response; any other code is logged and thrown as a protocol error.
			if (HttpStatus.SC_MOVED_TEMPORARILY != statusCode) {
				Utils.amWarn("Unexpected status code returned from NGS.  Status code = %d, reason = '%s'", statusCode, sl.getReasonPhrase());
				throw AuthManException.protocolError("Unexpected status code returned from NGS.  Status code = %d, reason = '%s'", statusCode, sl.getReasonPhrase());
			}

			// Get the cookies - and construct a return value:
			AgAuthenticationData authData = extractAgAuthData(resp, setClntUrl);

			// The same cloned request is reused for the second call, with only its URI replaced.
			return doPostLogon(ngsReq, resp, logonPoint, authData);
		}
		catch(CloneNotSupportedException ex) {
			Utils.amWarn("HttpRequestBase clone not supported.");
			throw AuthManException.systemError(ex, "Failed to clone HttpRequest.");
		}
		finally {
			// Runs on success, on AuthManException and on the clone failure alike, so the caller's
			// route never stays forced to direct.
			m_requestParams.getCallerParams().setForcedRoute(passedRoute);
		}
	}

	/**
	 * Result holder for determineSessionType; fullVPN stays false unless the "andr" client type
	 * sets it.
	 */
	private class SessionType {
		GatewayProxyMode proxyMode;
		boolean fullVPN;
	}

	/**
	 * Fills the fixed legacy defaults, then requires an NSC_AAAC cookie. The ENTCVPN proxy mode
	 * set here is only a placeholder that doPostLogon overwrites.
	 */
	private AgAuthenticationData extractAgAuthData(HttpResponse resp, AMUrl sessionGw) throws AuthManException {

		AgAuthenticationData authData = new AgAuthenticationData();
		authData.m_agProtocolType = AGAuthProtocolType.Legacy;
		authData.m_formsLogoffUrl = null;
		authData.m_proxyMode = GatewayProxyMode.ENTCVPN;
		authData.m_sessionGateway = sessionGw;

		// Try to extract a cookie:
		// NGS always returns AAAC:
		HttpCookie aaaCookie = AuthHttpUtils.tryExtractCookieFromResponseHeaders("NSC_AAAC", resp.getAllHeaders());
		// Rejects a missing cookie, an empty value or a cookie that isn't a session cookie, so
		// authData never carries an unusable AAAC value.
		if ((aaaCookie == null) || TextUtils.isEmpty(aaaCookie.getValue()) || !AuthHttpUtils.isSessionCookie(aaaCookie)) {
			Utils.amWarn("Failed to get AAAC cookie from NGS.");
			throw AuthManException.protocolError("The gateway response did not contain an expected cookie (%s)",
					"NSC_AAAC");
		}

		// Build the cookie header value from the AAAC cookie.
		authData.m_sessionCookies = AuthHttpUtils.cookieToHeaderValue(aaaCookie);

		return authData;
	}

	private AgAuthenticationData doPostLogon(HttpRequestBase req, HttpResponse authResp, AMUrl sg, AgAuthenticationData authData)
		throws AuthManException {

		// The response from initial response will contain the new page we must request via a URI
		Header location = authResp.getFirstHeader("Location");

		// The Location value is treated as a host-relative path and rebuilt on the logon point's
		// host.
		AMUrl newAmUrl = AuthHttpUtils.constructUrlFromHostRelativePath(sg, location.getValue());

		// The whole query string is taken as the client type; for example "ANDR" lowercases to
		// "andr" and gives ENTCVPN with full VPN.
		SessionType sessionType = determineSessionType(newAmUrl.getQueryString());
		authData.m_proxyMode = sessionType.proxyMode;
		authData.m_vpnCapable = sessionType.fullVPN;

		req.setURI(newAmUrl.toURI());

		// Now 'go there'
		AuthManRequestImpl requestImpl = new AuthManRequestImpl(req, m_requestParams);
		HttpResponse setClntResp = requestImpl.execute();

		StatusLine sl = setClntResp.getStatusLine();

		// Non-302 responses from NGS are always bad news.
		int responseCode = sl.getStatusCode();
		// Checked before the 302 test so that a 480 reports outOfLicenses instead of a generic
		// protocol error.
		throwIfNoLicenses(responseCode);

		if (HttpStatus.SC_MOVED_TEMPORARILY != responseCode) {
			Utils.amWarn("Unexpected status code returned from NGS setclient.  Status code = %d, reason = '%s'", responseCode, sl.getReasonPhrase());
			throw AuthManException.protocolError("Unexpected status code returned from NGS setclient.  Status code = %d, reason = '%s'", responseCode,
					sl.getReasonPhrase());
		}

		// Keep the raw response body as well
		HttpEntity entity = setClntResp.getEntity();
		try {
			// The raw body is stored unparsed in m_legacySetClientResponseBody.
			authData.m_legacySetClientResponseBody = EntityUtils.toString(entity);
		}
		catch (IOException e) {
			Utils.amWarn("Failed to read response from setclient call.");
			throw AuthManException.protocolError("Failed to read response from setclient call.");
		}

		// extract the default configuration file.
		Context ctx = m_requestParams.getContext();
		String configFileHash = null;

		// A failure while hashing does not abort logon; the identifier "undefined" is passed on
		// instead.
		try {
			configFileHash = VpnSupportImpl.getVpnFileIdentifierHash(newAmUrl, null);
		} catch (Exception e) {
			Utils.amWarn("Failed generate hash for the vpn config.", e);
			configFileHash = "undefined";
		}

		try {
			// Looked up by the redirect URL's host name plus the hash; an IOException here ends
			// logon as a system error.
			authData.m_vpnConfigFileLocation = CitrixVpnServiceWrapper.getNgsDefaultConfigurationFile(ctx, newAmUrl.getHostName(), configFileHash);
		}
		catch (IOException ex) {
			throw AuthManException.systemError(ex, "Failed to get default NGS VPN config");
		}

		return authData;
	}

	private void throwIfNoLicenses(int code)
		throws AuthManException {

		// 480: the gateway has no licenses left
		if(480 == code) {
			throw AuthManException.outOfLicenses();
		}
	}

	/**
	 * Compares in lower case with Locale.US, so the result doesn't depend on the device locale
	 * (for example Turkish dotted i rules). "wica" maps to SG, "cvpn" to ENTCVPN, "andr" to
	 * ENTCVPN with full VPN, and anything else throws.
	 */
	private SessionType determineSessionType(String clientType)
		throws AuthManException {

		// force lower case and do the check..
		String clntTypeLower = clientType.toLowerCase(Locale.US);
		SessionType newSessionType = new SessionType();

		if("wica".equals(clntTypeLower)) {
			// SG Session
			newSessionType.proxyMode = GatewayProxyMode.SG;
		}
		else if ("cvpn".equals(clntTypeLower)) {
			// Default to ENT CVPN
			newSessionType.proxyMode = GatewayProxyMode.ENTCVPN;
		}
		else if("andr".equals(clntTypeLower)) {
			// full VPN
			newSessionType.proxyMode = GatewayProxyMode.ENTCVPN;
			newSessionType.fullVPN = true;
		}
		else {
			Utils.amWarn("Received an unexpected clientType from NGS: '%s'.", clientType);
			throw AuthManException.protocolError("Received an unexpected clientType from the gateway: '%s'. This may indicate the gateway is not configured correctly.",
					clientType);
		}

		return newSessionType;
	}
}
