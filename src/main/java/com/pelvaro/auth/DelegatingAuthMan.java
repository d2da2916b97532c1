/*
 * Forwards every AuthMan call unchanged to the wrapped delegate, passing arguments through and
 * returning its result or exception. Subclasses can override single methods and inherit forwarding
 * for the rest.
 */
package com.pelvaro.auth;

import citrix.auth.api.RequestParams;
import citrix.auth.api.ResponseSource;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.impl.TokenData;

import org.apache.http.client.methods.HttpRequestBase;

public class DelegatingAuthMan implements AuthMan
{
  /**
   * Protected so subclasses can reach the wrapped instance directly; set once in the constructor
   * and final afterwards.
   */
  protected final AuthMan delegate;

  /**
   * The delegate is stored as given with no null check, so a null delegate fails only at the first
   * forwarded call, with a NullPointerException.
   */
  public DelegatingAuthMan(AuthMan delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public TokenData getTokenData(String storeId)
  {
    return delegate.getTokenData(storeId);
  }

  @Override
  public void clearTokens()
  {
    delegate.clearTokens();
  }

  @Override
  public void storeTokenData(TokenData tokenData)
  {
    delegate.storeTokenData(tokenData);
  }

  /**
   * Checked exceptions from the delegate, such as FormatException here, pass straight through
   * without wrapping.
   */
  @Override
  public String encryptCredentials(String strUserName, String strPassword) throws FormatException
  {
    return delegate.encryptCredentials(strUserName, strPassword);
  }

  @Override
  public LogonSessionInfo requestLogon(String storeName, Boolean forceRefresh, Boolean offWN) throws SystemException
  {
    return delegate.requestLogon(storeName, forceRefresh, offWN);
  }

  @Override
  public LogonStatus getLogonStatus(String storeName)
  {
    return delegate.getLogonStatus(storeName);
  }

  @Override
  public LogonStatus getStoreLogonStatus(String storeName)
  {
    return delegate.getStoreLogonStatus(storeName);
  }

  @Override
  public String getStoreName(String storeUri)
  {
    return delegate.getStoreName(storeUri);
  }

  @Override
  public void setNetworkAvailable(boolean bNetworkAvailable)
  {
    delegate.setNetworkAvailable(bNetworkAvailable);
  }

  @Override
  public ResponseSource executeRequest(HttpRequestBase httpRequest, RequestParams requestparams)
  {
    return delegate.executeRequest(httpRequest, requestparams);
  }

  @Override
  public void refresh()
  {
    delegate.refresh();
  }

  /**
   * Any AuthManException from gateway discovery in the delegate reaches the caller unchanged.
   */
  @Override
  public GatewayInfo findGateway(String url, RequestParams params) throws AuthManException
  {
    return delegate.findGateway(url, params);
  }
}
