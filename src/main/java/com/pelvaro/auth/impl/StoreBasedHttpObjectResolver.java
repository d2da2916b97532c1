/*
 * Builds HTTP clients, HTTP contexts and trust managers for a URL through the shared dependencies,
 * always supplying the server certificate validator and key manager for one fixed store ID.
 * Overloads that take a request convert its URI to an AMUrl and delegate to the URL overloads. The
 * validator and key manager are looked up again on every call rather than held in fields.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.exceptions.AuthManException;

import java.net.URI;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

// resolves http objects using the server cert validator and key manager of a given store
public class StoreBasedHttpObjectResolver implements HttpObjectResolver
{
	private final AuthManDependencies m_dependencies;
	private final String m_storeId;

	public StoreBasedHttpObjectResolver(
		AuthManDependencies dependencies,
		String storeId)
	{
		m_dependencies = dependencies;
		m_storeId = storeId;
	}

	public ProxyAwareHttpClient getHttpClient(HttpRequestBase request)
		throws AuthManException
	{
		URI u = request.getURI();
		final AMUrl url = new AMUrl(u);

		return getHttpClient(url);
	}

	public ProxyAwareHttpClient getHttpClient(final AMUrl url)
		throws AuthManException
	{
		return m_dependencies.getHttpClient(url,
			getServerCertValidator(),
			getKeyManager(url), true);
	}

	public HttpContext getHttpContext(HttpRequestBase request)
		throws AuthManException
	{
		URI u = request.getURI();
		final AMUrl url = new AMUrl(u);

		return getHttpContext(url);
	}

	public HttpContext getHttpContext(AMUrl url)
		throws AuthManException
	{
		return m_dependencies.getHttpContext(url,
			getServerCertValidator(),
			getKeyManager(url));
	}

	/**
	 * Only the store's certificate validator is needed here; no key manager is looked up.
	 */
	public X509TrustManager getTrustManager(AMUrl url) throws AuthManException
	{
		return m_dependencies.getTrustManager(url, getServerCertValidator());
	}

	private ServerCertValidator getServerCertValidator()
		throws AuthManException
	{
		return m_dependencies.getClientDependencies().getServerCertValidator(m_storeId);
	}

	/**
	 * The key manager parameters carry the store ID and the target URL string, so each lookup is
	 * made for the specific URL being contacted.
	 */
	private KeyManager getKeyManager(AMUrl url) throws AuthManException
	{
		KeyManagerRequestParams params = new KeyManagerRequestParams(
			m_storeId, false,
			url.getUrl(), null, null);

		return m_dependencies.getClientDependencies().getKeyManager(params);
	}
}
