package com.pelvaro.auth;

import citrix.auth.api.RequestParams;
import citrix.auth.api.ResponseSource;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.impl.TokenData;

import java.util.EnumSet;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * AuthMan is the interface used by clients to interact with
 * the authentication component.
 */
public interface AuthMan {

  /**
   * Flags describing state change events.
   */
  public enum StateChangeFlags
  {
    /**
     * The ForForeignPrimaryImport variants mark a primary token added or updated from an import
     * rather than a logon.
     */
    PrimaryTokenAdded,
    GatewaySessionAdded,
    PrimaryTokenAdded_ForForeignPrimaryImport,
    PrimaryTokenUpdated_ForForeignPrimaryImport
  }
  
  /**
   * Told of each change of the auth state.
   */
  public interface Listener
  {
    void onAuthStateChange(EnumSet<StateChangeFlags> changes);
  }

  /**
   * Details of the session returned by requestLogon.
   */
  public interface LogonSessionInfo
  {

    /**
     * Return the session ID for the current active session
     */
    String getSessionId();

    /**
     * Return the session key for the current active session
     */
    String getSessionKey();

    /**
     * The body of the gateway's set-client page; null, as the current gateway logon does not keep
     * that page.
     */
    default String getLegacySetClientResponseBody() {
      return null;
    }
  }

  /**
   * ServerUnreachable is a third state, so callers must not treat every status other than LoggedOn
   * as LoggedOff.
   */
  public enum LogonStatus
  {
    LoggedOff,
    LoggedOn,
    ServerUnreachable
  }

  
  TokenData getTokenData(String storeId);

  /**
   * Clear all tokens.
   */
  void clearTokens();

  /**
   * @param tokenData the token data
   */
  void storeTokenData(TokenData tokenData);
  


  /**
   * @param strUserName
   * @param strPassword
   * @return encrypted credentials
   * @throws FormatException
   */
  String encryptCredentials(String strUserName, String strPassword) throws FormatException;

  /**
   * Boolean parameters are boxed, so callers may pass null and the implementation must allow for
   * it.
   */
  LogonSessionInfo requestLogon(String storeName, Boolean forceRefresh, Boolean offWN) throws SystemException;
    
  /**
   * Determines if a store has a current active logon session.
   * @param storeName
   */
  LogonStatus getLogonStatus(String storeName);

  /**
   * Has the same signature as getLogonStatus; which one to use depends on the implementation.
   */
  LogonStatus getStoreLogonStatus(String storeName);

  /**
   * Takes a store URI and returns the associated unique store name.
   * @param storeUri
   * @return the unique store id
   */
  String getStoreName(String storeUri);
  
  /**
   * Sets whether the current network is available
   * @param bNetworkAvailable
   */
  void setNetworkAvailable(boolean bNetworkAvailable);

  /**
   * Executes an HTTP request.
   * @param httpRequest
   * @param requestparams 
   */
  ResponseSource executeRequest(HttpRequestBase httpRequest, RequestParams requestparams);

  /**
   * Refresh the configuration.
   */
  void refresh();

  /**
   * Given a URL, find the gateway in front of it.
   * @param url
   * @param params request parameters
   * @return the gatewayInfo representing the discovered gateway
   */
  GatewayInfo findGateway(String url, RequestParams params) throws AuthManException;
}
