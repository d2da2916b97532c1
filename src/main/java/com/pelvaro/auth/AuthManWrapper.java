/*
 * Forwards each AuthMan call it implements unchanged to a wrapped instance, returning its results
 * and letting its exceptions propagate. Subclasses can override individual methods to add
 * behaviour around the delegate and inherit plain forwarding for the rest.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;

import org.apache.http.client.methods.HttpRequestBase;

public class AuthManWrapper
  implements AuthMan
{
  /**
   * Protected so subclasses can call the wrapped instance directly, and final so the delegate
   * cannot be swapped after construction.
   */
  protected final AuthMan m_am;

  /**
   * Stores the instance that every call is forwarded to.
   */
  public AuthManWrapper(AuthMan authMan)
  {
    this.m_am = authMan;
  }

  /**
   * The wipe flag is passed straight through; what gets cleared is decided by the wrapped
   * instance.
   */
  public void initialise(boolean wipePersistedState) {
    this.m_am.initialise(wipePersistedState);
  }

  public AMUrl generateTrampolineUrl(AuthManRequestParams requestParams, AMUrl url, boolean bSecureBrowseEnabled) throws AuthManException {
    return this.m_am.generateTrampolineUrl(requestParams, url, bSecureBrowseEnabled);
  }

  /**
   * This overload and the next differ only in taking a built request or a provider of one. Both
   * pass the params object itself, not a copy.
   */
  public AuthManRequest createRequest(HttpRequestBase request, AuthManRequestParams requestParams)
    throws AuthManException
  {
    return this.m_am.createRequest(request, requestParams);
  }

  public AuthManRequest createRequest(HttpRequestBaseProvider request, AuthManRequestParams requestParams)
    throws AuthManException
  {
    return this.m_am.createRequest(request, requestParams);
  }

  public LoopingAuthManRequest createLoopingRequest(HttpRequestBase request, AuthManRequestParams requestParams)
    throws AuthManException
  {
    return this.m_am.createLoopingRequest(request, requestParams);
  }

  public StoreConnectivitySupport getStoreConnectivitySupport() {
    return this.m_am.getStoreConnectivitySupport();
  }

  public void onApplicationSuspendTerminate() throws AuthManException {
    this.m_am.onApplicationSuspendTerminate();
  }

  public void logOff() {
    this.m_am.logOff();
  }

  public void cancelAllCalls() {
    this.m_am.cancelAllCalls();
  }

  public AuthMan.LogonStatus getCachedLogonStatusForStore(String storeId) {
    return this.m_am.getCachedLogonStatusForStore(storeId);
  }

  public AuthMan.LogonStatus verifyLogonStatusForStore(String storeId) {
    return this.m_am.verifyLogonStatusForStore(storeId);
  }

  /**
   * The Boolean arguments are boxed and passed through as they are, so a null reaches the wrapped
   * instance unchanged.
   */
  public AuthMan.AgAuthData getGatewayAuthDataForStore(String storeId, Boolean allowLogon, Boolean allowAuthUI) throws AuthManException {
    return this.m_am.getGatewayAuthDataForStore(storeId, allowLogon, allowAuthUI);
  }

  public void notifyAGSessionExpired(String sessionCookie) {
    this.m_am.notifyAGSessionExpired(sessionCookie);
  }

  public GatewayInfo detectGateway(String url, AuthManRequestParams requestParams) throws AuthManException {
    return this.m_am.detectGateway(url, requestParams);
  }

  /**
   * The callbackOnUiThread flag is forwarded; the thread used for callbacks is chosen by the
   * wrapped instance.
   */
  public void addListener(AuthMan.Listener listener, boolean callbackOnUiThread) {
    this.m_am.addListener(listener, callbackOnUiThread);
  }

  public void removeListener(AuthMan.Listener listener) {
    this.m_am.removeListener(listener);
  }

  public void setPriorityLevel(PriorityLevel level) {
    this.m_am.setPriorityLevel(level);
  }

  public PriorityLevel getPriorityLevel() {
    return this.m_am.getPriorityLevel();
  }

  public void setMigrationData(MigrationData params) throws AuthManException {
    this.m_am.setMigrationData(params);
  }

  public MigrationData getMigrationData() {
    return this.m_am.getMigrationData();
  }

  /**
   * A BadArgumentException from the wrapped instance reaches the caller unchanged; per the
   * parameter name, the lifespan is in seconds.
   */
  public void setRequestTokenLifespan(long requestTokenLifespanSeconds) throws BadArgumentException {
    this.m_am.setRequestTokenLifespan(requestTokenLifespanSeconds);
  }

  public long getRequestTokenLifespan() {
    return this.m_am.getRequestTokenLifespan();
  }
}
