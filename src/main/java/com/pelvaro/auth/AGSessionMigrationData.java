/*
 * Serializable record of a gateway session's state (gateway, proxy mode, session cookie, VPN
 * settings, protocol, logoff URL, store id) with public fields and no checks.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.impl.AGAuthProtocolType;
import com.pelvaro.auth.impl.GatewayProxyMode;

import java.io.Serializable;

public class AGSessionMigrationData implements Serializable
{
  /**
   * Fixed so that previously serialized instances still deserialize after compatible changes.
   */
  private static final long serialVersionUID = 4891643815765164057L;

  public GatewayInfo gateway;
  
  public GatewayProxyMode proxyMode;
  
  public String sessionCookie;

  public String vpnConfigPath;

  public boolean vpnCapable;

  public AGAuthProtocolType agProtocolType;
  
  public AMUrl formsLogoffUrl;

  public boolean passwordUsed;

  public String legacyModeSetClientResponseBody;
  
  public String storeId;
}
