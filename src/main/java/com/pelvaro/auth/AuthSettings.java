/*
 * Process-wide static switches for the auth code: persistence, timing traces, HTTP client caching
 * and a forced gateway for X1 authentication, plus fixed answers for key manager and tracing
 * choices. A value set here is seen by every caller in the process.
 */
package com.pelvaro.auth;

public class AuthSettings
{
  public static final boolean s_persistenceEnabledDefault = false;
  private static boolean s_persistenceEnabled = false;
  private static boolean s_traceTimingEnabled = false;
  private static String s_forcedX1AuthGatewayStr = null;
  /**
   * Package-visible rather than private, so code in this package can read or set it without going
   * through the setter.
   */
  static GatewayInfo.AuthenticationType s_forcedX1AuthGatewayAuthType = null;
  private static boolean s_httpClientCachingEnabled = true;

  public static void setPersistenceEnabled(boolean isEnabled)
  {
    s_persistenceEnabled = isEnabled;
  }

  public static boolean isPersistenceEnabled()
  {
    return s_persistenceEnabled;
  }

  public static boolean forceX1AuthViaGateway()
  {
    return getForcedX1AuthGatewayStr() != null;
  }

  public static void setForcedX1AuthGatewayStr(String value)
  {
    s_forcedX1AuthGatewayStr = value;
  }

  /**
   * Each test switch below returns false, so this yields the value last set, or null.
   * forceX1AuthViaGateway is true only when that value is non-null.
   */
  public static String getForcedX1AuthGatewayStr()
  {
    return testClientCertAuth() ? "https://gateway-cert.example" : testClientCertAndDomainAuth() ? "https://gateway-certdomain.example" : testDomainAuth() ? "https://gateway-domain.example" : s_forcedX1AuthGatewayStr;
  }

  public static void setForcedX1AuthGatewayAuthType(GatewayInfo.AuthenticationType value)
  {
    s_forcedX1AuthGatewayAuthType = value;
  }

  /**
   * Likewise falls through all three false test switches to the stored type, which may be null.
   */
  public static GatewayInfo.AuthenticationType getForcedX1AuthGatewayAuthType()
  {
    return testClientCertAuth() ? GatewayInfo.AuthenticationType.CERT : testDomainAuth() ? GatewayInfo.AuthenticationType.DOMAIN : testClientCertAndDomainAuth() ? GatewayInfo.AuthenticationType.CERT_AND_DOMAIN : s_forcedX1AuthGatewayAuthType;
  }

  private static boolean testClientCertAuth()
  {
    return false;
  }
  private static boolean testClientCertAndDomainAuth() {
    return false;
  }
  private static boolean testDomainAuth() {
    return false;
  }
  public static boolean alwaysUseKeyChainKeyManager() {
    // All three inputs return false, so this is false and useSSLSDK below is true.
    return (testClientCertAuth()) || (testClientCertAndDomainAuth()) || (reuseAuthenticatedConnections());
  }
  public static boolean alwaysUseMdmKeyManager() {
    return false;
  }
  public static boolean useSSLSDK() {
    return !alwaysUseKeyChainKeyManager();
  }
  public static boolean reuseAuthenticatedConnections() {
    return false;
  }

  public static void setTraceTimingEnabled(boolean isEnabled) {
    s_traceTimingEnabled = isEnabled;
  }

  public static boolean isTraceTimingEnabled() {
    return s_traceTimingEnabled;
  }

  public static boolean writeThreadIdInAMTracing() {
    return false;
  }

  /**
   * Fixed to true, while writeThreadIdInAMTracing above is fixed to false.
   */
  public static boolean isAMTracingEnabled()
  {
    return true;
  }

  /**
   * Defaults to true until setHttpClientCachingEnabled turns it off.
   */
  public static boolean isHttpClientCachingEnabled()
  {
    return s_httpClientCachingEnabled;
  }

  public static void setHttpClientCachingEnabled(boolean isEnabled) {
    s_httpClientCachingEnabled = isEnabled;
  }
}
