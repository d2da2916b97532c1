/*
 * Defines the services an auth manager exposes to its helpers: preferences, service configuration,
 * route resolution, cookie and token stores, HTTP client and context factories, cancellation
 * tracking, cache lifetime and requirement headers. Subclasses supply every accessor. The one
 * concrete method builds a request callback from the configured service and wraps it twice.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;
import citrix.auth.api.AuthService;
import citrix.auth.api.CallbackConfig;
import citrix.auth.api.CancellationTokenSource;
import citrix.auth.api.CertificateValidator;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.CitrixAGBasicPreference;

import java.util.List;

import javax.net.ssl.KeyManager;

import org.apache.http.protocol.HttpContext;

public abstract class AuthManComponents {

  public abstract CitrixAGBasicPreference getPreference();

  public abstract AuthService getConfig();

  public abstract RouteResolver getNetworkState();

  public abstract FancyCookieStore getSessionCache();

  public abstract ProxyAwareHttpClient createHttpClient(AMUrl target, CertificateValidator certValidator, KeyManager clientKeyManager, boolean enableSniExtension);

  public abstract HttpContext createHttpContext(AMUrl target, CertificateValidator certValidator, KeyManager clientKeyMan);

  public abstract CancellationTokenSource getSettings();

  public abstract StatePersistenceManager getTokenStore();

  public abstract long getCacheLifetime();

  public abstract CancellationTracker getRequestValidator();

  public abstract List getRequirementHeaders();

  public abstract TokenCaches getTokenCaches();

  public abstract AuthHandler getStore(String storeId);

  public AuthManCallback createCallback(CallbackConfig callbackConfig) {
    // The tracing fulfiller is the outermost wrapper, the validating fulfiller sits inside it, and
    // the service's own callback is innermost.
    return new TracingRequirementsFulfiller(
      new ValidatingFulfiller(getConfig().createCallback(callbackConfig)));
  }
}
