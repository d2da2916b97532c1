/*
 * Holds process-wide authentication settings as static state. getServerUrl and getAuthType first
 * ask three private gateway switches, each of which returns false, and so fall back to defaultUrl
 * and defaultAuthType. The enabled, overridden and debug flags are plain static booleans read and
 * set through accessors.
 */
package com.pelvaro.auth;

public class AuthEnvironment {
   
  private static String       defaultUrl;

  /**
   * Package-private, so other classes in this package can set the fallback that getAuthType
   * returns.
   */
  static GatewayInfo.AuthenticationType defaultAuthType;

  private static boolean      enabled                  = true;
  private static boolean      overridden;
  private static boolean      debugMode;

  /**
   * True only when getServerUrl yields a non-null value, so it follows the same switch checks.
   */
  public static boolean hasServerUrl() {
    return getServerUrl() != null;
  }

  public static String getServerUrl() {

    // Hard-coded test gateways; all switches below are off.
    if (isCertGateway() )
    {
      return "https://gateway-cert.example";
    }

    if (isCertDomainGateway() )
    {
      return "https://gateway-certdomain.example";
    }

    if (isDomainGateway() )
    {
      return "https://gateway-domain.example";
    }

    return defaultUrl;
  }

  private static boolean isCertDomainGateway()
  {
    return false;
  }

  private static boolean isDomainGateway()
  {
    return false;
  }

  private static boolean isCertGateway()
  {
    return false;
  }

  /**
   * Checks the switches in cert, domain, cert-and-domain order, unlike getServerUrl's cert,
   * cert-and-domain, domain order; because every switch returns false, both methods end at their
   * defaults.
   */
  public static GatewayInfo.AuthenticationType getAuthType() {

    if (isCertGateway() )
    {
      return GatewayInfo.AuthenticationType.CERT;
    }
    if (isDomainGateway())
    {
      return GatewayInfo.AuthenticationType.DOMAIN;
    }
    if (isCertDomainGateway())
    {
      return GatewayInfo.AuthenticationType.CERT_AND_DOMAIN;
    }

    return defaultAuthType;
  }

    public static boolean isTestEnvironment() { return false; }
    
    public static boolean isLegacy() {     return false;  }

  public static boolean isSupported() { return true; }
  
  public static boolean isEnabled()
  {
    return enabled;
  }

  public static boolean isOverridden()
  {
    return overridden;
  }


  public static boolean isDebugMode()
  {
    return debugMode;
  }
  
  public static void setDebugMode(boolean inDebugMode)
  {
    debugMode = inDebugMode;
  }

  public static void setOverridden(boolean inOverridden)
  {
    overridden = inOverridden;
  }
}
