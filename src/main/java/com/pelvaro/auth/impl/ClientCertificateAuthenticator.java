/*
 * Obtains a token by posting the serialized RequestTokenRequest as XML straight to the start URL
 * and parsing the XML reply into a RequestTokenResponse2. This runs only after checking that the
 * store has a KeyManager and that no gateway session is involved. A listener from the store's
 * createAuthParams hears success or error, and every exit path calls its onCancel and consumes the
 * response.
 */
package com.pelvaro.auth.impl;

import authservice.RequestTokenRequest;
import authservice.RequestTokenResponse2;
import citrix.auth.api.AuthManCallback;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

public class ClientCertificateAuthenticator implements TokenRequestHandler {

	private final InternalRequestParams store;

	public ClientCertificateAuthenticator(InternalRequestParams store)
	{
		this.store = store;
	}

	@Override
	@SneakyThrows
	public RequestTokenResponse2 handleRequest(AMUrl startUrl,
			RequestTokenRequest requestTokenRequest,
			AgSession optionalVpnSession) {

		DurationLogger d = new DurationLogger("ClientCertificateAuthenticator::authenticate");
		AuthUtils.logTrace("ClientCertificateAuthenticator.authenticate");

		// Checked before the listener is created: a KeyManager is required, and routing through a
		// gateway session is not supported.
		AuthUtils.assertTrue(store.isKeyManagerUsed(),"Client certificate auth is occurring to a store but the store does not seem to have a KeyManager!");
		AuthUtils.assertTrue(optionalVpnSession==null,"Client certificate logon via a gateway is not supported");

		AuthManCallback listener = this.store.createAuthParams();
		HttpResponse response = null;

		try {
			// A cancelled store stops here, before any network traffic.
			store.throwIfCancelled();
			listener.onComplete();
			HttpPost post = new HttpPost(startUrl.getUri());
			post.setHeader(new BasicHeader("Content-Type",
					"application/vnd.citrix.requesttoken+xml"));
			post.setHeader(new BasicHeader("Accept",
					"application/vnd.citrix.requesttokenresponse+xml"));
			
			post.setHeader(HttpUtils.createLanguageHeader());

			post.setEntity(HttpUtils.serializeXmlEntity(requestTokenRequest));
			response = ProxyAwareHttpClient.executeRequest(store, post,
					AuthUtils.formatMessage("IOException during ClientCertificateAuthenticator.authenticate startUrl='%s'",startUrl));
			RequestTokenResponse2 output = RequestTokenResponse2
					.parse(XmlParser.parseXmlResponse(response));
			// Reached only after a successful parse, so a malformed reply goes to onError instead.
			listener.onStatusUpdate(null, null);

			return output;
		} catch(AuthManException aae) {
			aae.addInfo("During ClientCertificateAuthenticator.authenticate startUrl='%s'", startUrl);
			listener.onError(aae);
			throw aae;
		} catch(Throwable t) {
			// A failure that is not an AuthManException, including a runtime error, is wrapped as
			// a system error, so both the listener and the caller receive an AuthManException.
			AuthManException aae = AuthManException.systemError(t,"During ClientCertificateAuthenticator.authenticate");
			aae.addInfo("During ClientCertificateAuthenticator.authenticate startUrl='%s'", startUrl);
			listener.onError(aae);
			throw aae;
		} finally {
			// Runs on every path; on success the body has already been parsed, so consuming it
			// here loses nothing.
			HttpUtils.consumeEntity(response);
			listener.onCancel();
			d.logDuration();
		}
	}
}
