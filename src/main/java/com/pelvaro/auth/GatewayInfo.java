package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.FormatException;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Immutable data class holding the logon point, authentication type and type of a gateway.
 */
@SuppressWarnings({"SerializableHasSerializationMethods"})
public class GatewayInfo implements Serializable {

  /**
   * The types of authentication used by the gateway.
   */
  public enum AuthenticationType {
    DOMAIN,
    DOMAIN_AND_RSA,
    NONE,
    RSA,
    SMS,
    GATEWAY_KNOWS,
    CERT,
    CERT_AND_DOMAIN,
    CERT_AND_RSA,
    LEGACY_FAILED;

    /**
     * The TreeMap with a case-insensitive comparator makes "domain", "DOMAIN" and "Domain" all
     * match DOMAIN.
     */
    private static Map typesByName;

    // Case-insensitive lookup of authentication type names
    static {
      typesByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
      typesByName.put("Domain", DOMAIN);
      typesByName.put("DomainAndRSA", DOMAIN_AND_RSA);
      // The wire name "Anon" maps to NONE, not "None".
      typesByName.put("Anon", NONE);
      typesByName.put("RSA", RSA);
      typesByName.put("SMS", SMS);
      typesByName.put("GatewayKnows", GATEWAY_KNOWS);
      typesByName.put("Cert", CERT);
      typesByName.put("CertAndDomain", CERT_AND_DOMAIN);
      // LEGACY_FAILED has no entry, so fromString can never return it.
      typesByName.put("CertAndRSA", CERT_AND_RSA);
    }
    public static AuthenticationType fromString(String sAuthType)
      throws FormatException
    {
      // A null name makes the case-insensitive comparator throw NullPointerException instead of a
      // FormatException.
      if (!typesByName.containsKey(sAuthType))
      {
        throw AuthManException.formatError("Unrecognised or unsupported AuthenticationType string %s",
            sAuthType);
      }

      return (AuthenticationType) typesByName.get(sAuthType);
    }

    // Returns an equivalent auth type without requiring a client cert.
    // For example, Domain + Cert -> Domain. If this type does not
    // use any client cert, then it is returned unchanged.
    public AuthenticationType withoutCert()
    {
      // DOMAIN_AND_RSA has no cert part and is returned unchanged. Any new constant needs a case
      // here, or the throw below is reached.
      switch (this)
      {
        case DOMAIN_AND_RSA:
          return DOMAIN_AND_RSA;
        case NONE:
          return NONE;
        case CERT_AND_DOMAIN:
          return DOMAIN;
        case CERT:
          return NONE;
        case DOMAIN:
          return DOMAIN;
        case RSA:
          return RSA;
        case SMS:
          return SMS;
        case GATEWAY_KNOWS:
          return GATEWAY_KNOWS;
        case CERT_AND_RSA:
          return RSA;
        case LEGACY_FAILED:
          return LEGACY_FAILED;
      }
      throw new IllegalArgumentException("AuthenticationType.getAuthTypeWithoutCert called with unexpected value");
    }
  };
  
  public enum GatewayType
  {
    Unknown(0),
    NotConfigured(1),
    NSG(2),
    NGS(3);

    /**
     * Only set by the constructor and never read by the code shown.
     */
    private int value;

    GatewayType(int i) {
      this.value = i;
    }

  };
  public GatewayInfo(AMUrl authmanUrl, AuthenticationType authType) throws BadArgumentException
  {
    this(authmanUrl, authType, GatewayType.Unknown);
  }
  // authType and gatewayType may be null; getGatewayType maps a null gatewayType to Unknown.
  public GatewayInfo(AMUrl authmanUrl, AuthenticationType authType, GatewayType gatewayType) throws BadArgumentException
  {
    if(authmanUrl == null)
    {
      throw AuthManException.badArgument("logonPointUrl");
    }

    this.m_authenticationType = authType;

    this.m_logonPointUrl = authmanUrl;
    this.m_gatewayType = gatewayType;
  }

  /**
   * Return an enum describing the authentication type
   */
  public AuthenticationType getAuthenticationType()
  {
    return m_authenticationType;
  }

  public GatewayType getGatewayType()
  {
    if (m_gatewayType == null)
    {
      return GatewayType.Unknown;
    }

    return m_gatewayType;
  }

  /**
   * Returns the logon point URL.
   * @return a non-null URL.
   */
  public AMUrl getLogonPointUrl()
  {
    return m_logonPointUrl;
  }
  
  /**
   * Return true if passed-in info refers to the same gateway based on the logon url. 
   * @param info
   */
  public boolean isSameLogonPoint(GatewayInfo info)
  {
    if(info == null)
    {
      return false;
    }
    
    return getLogonPointUrl().isSameUrl(info.getLogonPointUrl());    
  }


  private static final long serialVersionUID = -6815025092700515572L;

  private final AMUrl m_logonPointUrl;
  private final AuthenticationType m_authenticationType;
  private final GatewayType m_gatewayType;

  public String toString() {
			// A null authentication type makes this throw NullPointerException.
			return (m_logonPointUrl.getCanonicalUrlStr() + " " + m_authenticationType.toString());
  }
}
