/*
 * Turns a profile-creation URI into profile settings. The CtxsUriParser base supplies the parsed
 * URI and its query map. The constructor checks the scheme, host and path, then parseQueryMap
 * copies each recognised key into a field, checking several numeric options against small allowed
 * sets. Keys absent from the query leave their field at its initial default. Any rejected or
 * non-numeric value makes construction fail with URISyntaxException.
 */
package com.pelvaro.client.UriParsers;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Random;

/**
 * Parses a "citrixreceiver://createprofile?..." URI (or an equivalent "/createprofile" path on 127.0.0.1)
 * into the settings of a new profile.
 */
@SuppressWarnings("serial")
public class CreateProfileUriParser extends CtxsUriParser implements Serializable
{
    public static final String	DEFAULT_PROFILE_NAME	= "New Profile";
    private static final long	serialVersionUID		= -2569726201938077465L;
    /**
     * One generator shared by all instances, used only to suffix the initial profile name.
     */
    private static Random		random					= new Random();
    private String				m_userName;
    private String				m_password;
    private String				m_domain;
    private String				m_hostAddress;
    /**
     * The initial name is a fixed text followed by a random int that may be negative, for example
     * "DEFAULT_PROFILE_NAME -42". A pname key replaces it.
     */
    private String				m_profileName			= "DEFAULT_PROFILE_NAME " + random.nextInt();
    private boolean				m_bUseAccessGateway;
    private boolean				m_bUseRSASoftToken = false;
    /**
     * Defaults used when the query omits gwt, gwa or witype. Each lies inside the set its
     * validator accepts.
     */
    private int					m_accessGatewayType = 0;
    private int					m_accessGatewayAuthentication = 1;
    private boolean				m_bUseWebInterface;
    private int					m_webInterfaceType = 1;
    private boolean				m_bUsingDeliveryServices;
    private String				m_defaultGatewayAddress;
    private int					m_rewriteMode;
    private String				m_gatewayName;
    private boolean				m_bUsingSmartCardAuth = false;
    
	public CreateProfileUriParser(String uriString) throws URISyntaxException
	{
		// The base constructor fills m_uri, m_uriString and m_queryStringMap, which are used
		// below.
		super(uriString);
		
		//anything other than these is an error
		if( !(m_uri.getScheme().equals("citrixreceiver") && m_uri.getHost().equals("createprofile"))
				&& !(m_uri.getHost().equals("127.0.0.1") && m_uri.getPath().startsWith("/createprofile")))
		{
			throw new URISyntaxException("Invalid scheme or host provided",
					"scheme = " + m_uri.getScheme() + "host = " + m_uri.getHost());
		}
		
		try
		{
		    // Integer.parseInt failures from the numeric keys arrive here as NumberFormatException
		    // and are rethrown as URISyntaxException carrying the whole URI string.
		    parseQueryMap();
		}
		catch (NumberFormatException ex)
		{
		    throw new URISyntaxException("URI generated NumberFormatException", uriString);
		}
	}
	    
	/**
	 * Parse the name-value pairs in the query section of a URI
	 * @throws URISyntaxException
	 */
	protected void parseQueryMap() throws URISyntaxException
	{
		// A map holds one value per key, so no key is seen twice, and unknown keys are skipped. s
		// and pnagentserver write the same field, so when both are present the one iterated last
		// wins.
		for (Map.Entry<String, String> entry : m_queryStringMap.entrySet())
		{
			String key = entry.getKey();
			
			if ("pname".equals(key))
			{
			    m_profileName = getUTF8EncodedValue(entry);
			}
			else if ("u".equals(key))
			{
			    m_userName = getUTF8EncodedValue(entry);
			}
			else if ("p".equals(key))
			{
			    m_password = getUTF8EncodedValue(entry);
			}			
			else if ("s".equals(key) || "pnagentserver".equals(key))
			{
                m_hostAddress = getUTF8EncodedValue(entry);
			}			
			else if ("d".equals(key))
			{
                m_domain = getUTF8EncodedValue(entry);
			}		
            else if ("gw".equals(key))
            {
                // Only 0 and 1 are accepted: gw=2 throws with the raw value, and gw=abc throws
                // NumberFormatException, which the constructor converts.
                int bGateway = Integer.parseInt(this.getUTF8EncodedValue(entry));
                if (bGateway == 1)
                {
                    m_bUseAccessGateway = true;
                }
                else if (bGateway == 0)
                {
                    m_bUseAccessGateway = false;
                }
                else
                {
                    throw new URISyntaxException("Invalid gw value", entry.getValue());
                }
            }
            else if ("rsasofttoken".equals(key))
            {
                try
                {
                    // Any nonzero integer enables the soft token, so rsasofttoken=5 gives true. A
                    // parse failure for this key is caught here rather than in the constructor.
                    m_bUseRSASoftToken = (Integer.parseInt(this.getUTF8EncodedValue(entry)) == 0) ? false : true;
                }
                catch (NumberFormatException e)
                {
                    throw new URISyntaxException("invalid rsasofttoken value", "uriString = " + m_uriString);                   
                }
            }
            else if ("gwt".equals(key))
            {
                int accessGatewayType = Integer.parseInt(this.getUTF8EncodedValue(entry));
                if (isVaidGatewayType(accessGatewayType))
                {
                    m_accessGatewayType = accessGatewayType;
                }
                else
                {
                    throw new URISyntaxException("Invalid gwt value", entry.getValue());
                }
            }
            else if ("gwa".equals(key))
            {
                int accessGatewayAuth = Integer.parseInt(this.getUTF8EncodedValue(entry));
                if (isValidGatwayAuth(accessGatewayAuth))
                {
                    m_accessGatewayAuthentication = accessGatewayAuth;
                }
                else
                {
                    throw new URISyntaxException("Invalid gwa value", entry.getValue());
                }
            }
            else if ("wi".equals(key))
            {
                int useWebInterface = Integer.parseInt(this.getUTF8EncodedValue(entry));
                // wi, useds and usingsmartcard have no range check: any nonzero value means true,
                // unlike gw.
                m_bUseWebInterface = (useWebInterface == 0) ? false : true;
            }
            else if ("witype".equals(key))
            {
                int webInterfaceType = Integer.parseInt(this.getUTF8EncodedValue(entry));
                if (isValidWebInterfaceType(webInterfaceType))
                {
                    m_webInterfaceType = webInterfaceType;
                }
                else
                {
                    throw new URISyntaxException("Invalid witype value", entry.getValue());
                }
            }
            else if ("useds".equals(key))
            {
                int ds = Integer.parseInt(this.getUTF8EncodedValue(entry));
                m_bUsingDeliveryServices = (ds == 0) ? false : true;
            }			
            else if ("defaultgateway".equals(key))
            {
                m_defaultGatewayAddress = getUTF8EncodedValue(entry);
            }  
            else if ("gatewayname".equals(key))
            {
                m_gatewayName = getUTF8EncodedValue(entry);
            }   
            else if ("rewrite".equals(key))
            {
                // Any integer is stored as it stands, with no range check.
                m_rewriteMode = Integer.parseInt(this.getUTF8EncodedValue(entry));
            }
            else if ("usingsmartcard".equals(key))
            {
                m_bUsingSmartCardAuth = (Integer.parseInt(this.getUTF8EncodedValue(entry)) == 0) ? false : true; 
            }
        }
	}

    /**
     * Web interface types 1 and 2 are allowed.
     */
    private boolean isValidWebInterfaceType(int webInterfaceType)
    {
        return webInterfaceType == 1 || 
               webInterfaceType == 2;
    }

    /**
     * Authentication codes 1, 2 and 3 are allowed, and 0 is rejected.
     */
    private boolean isValidGatwayAuth(int accessGatewayAuth)
    {
        return accessGatewayAuth == 1 ||
               accessGatewayAuth == 3 ||
               accessGatewayAuth == 2;
    }

    /**
     * Gateway types 0, 1 and 2 are allowed, which includes the default 0.
     */
    private boolean isVaidGatewayType(int accessGatewayType)
    {
        return accessGatewayType == 1 ||
               accessGatewayType == 2 ||
               accessGatewayType == 0;
    }
	  
	/**
	 * Returns the generated initial name unless pname was supplied.
	 */
	public String getProfileName()
	{
		return m_profileName;
	}

	public String getDomain()
	{
		return m_domain;
	}

	public String getHostAddress()
	{
		return m_hostAddress;
	}

	public String getUserName()
	{
		return m_userName;
	}

	public String getPassword()
	{
		return m_password;
	}

    public boolean getUseAccessGateway()
    {
        return m_bUseAccessGateway;
    }

    public boolean getUseRSASoftToken()
    {
        return m_bUseRSASoftToken;
    }

    public int getAccessGatewayType()
    {
        return m_accessGatewayType;
    }

    public int getAccessGatewayAuthentication()
    {
        return m_accessGatewayAuthentication;
    }

    public boolean isWebInterface()
    {
        return m_bUseWebInterface;
    }

    public int getWebInterfaceType()
    {
        return m_webInterfaceType;
    }

    public boolean isUsingDeliveryServices()
    {
        return m_bUsingDeliveryServices;
    }

    public String getDefaultGatewayAddress()
    {
        return m_defaultGatewayAddress;
    }

    public int getRewriteMode()
    {
        return m_rewriteMode;
    }

    public String getGatewayName()
    {
        return m_gatewayName;
    }
    
    public boolean isUsingSmartCardAuth()
    {
        return m_bUsingSmartCardAuth;
    }
}
