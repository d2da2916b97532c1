/*
 * SAX content handler that pulls the enumeration, launch and change-password service URLs, along
 * with the change-password and save-password policy, out of a configuration XML document. Two
 * integer states track the parse position: m_parsingTopLevelElement records the open section
 * (Request, ChangePassword or Logon), and m_parsingElement records the child being read.
 * startElement enters a child state only when its parent state matches, characters appends text
 * for the current state, and endElement converts the collected text and resets the state. A
 * Location can ask for its scheme and host to be replaced by those of the configuration document's
 * own URL. endDocument settles the change-password policy, so that flag is meaningful only after
 * the parse completes.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ConfigXmlHandler implements ContentHandler
{
	/**
	 * Child-element states held in m_parsingElement; the values only need to differ from one
	 * another.
	 */
	private static final int ParsingElementNone                     = 0;
	private static final int ParsingElementRequestEnumeration       = 2;
	private static final int ParsingElementRequestResource          = 3;
	private static final int ParsingElementLaunchLocation           = 4;
	private static final int ParsingElementEnumLocation             = 5;
	private static final int ParsingElementChange_Password          = 6;
	private static final int ParsingElementChange_PasswordLocation  = 7;
	private static final int ParsingElementChangePasswordAllow      = 8;
	private static final int ParsingElementChangePasswordMethod      = 9;
	private static final int ParsingElementEnableSavePassword       = 10;

	/**
	 * Section states held in m_parsingTopLevelElement.
	 */
	private static final int ParsingTopLevelElementNone             = 0;
	private static final int ParsingTopLevelElementRequest          = 2;
	private static final int ParsingTopLevelElementChangePassword   = 3;
	private static final int ParsingTopLevelElementLogon            = 4;

	private URL                             m_enumAspxUrl;
	private URL                             m_launchAspxUrl;
	private URL                             m_configXmlUrl;
	/**
	 * True when the launch URL's file part ends in .jsp, compared case-insensitively.
	 */
	private boolean						    m_bIsJspServer;
    /**
     * One buffer is shared by all three Location kinds and cleared at each Location start, because
     * a parser may split one element's text across several characters calls.
     */
    private StringBuilder                   m_urlStringBuilder;
    private int                             m_parsingElement;
    private int                             m_parsingTopLevelElement;
    /**
     * Read from the replaceServerLocation attribute at each Location start and applied when that
     * Location ends.
     */
    private boolean                         m_bReplaceServerLocation;
    private ChangePasswordInformation       m_changePasswordInformation;
    private SavePasswordInformation         m_savePasswordInformation;
    

   
	public ConfigXmlHandler(String urlString) throws MalformedURLException
	{
		// A malformed address throws before any parsing happens; this URL later supplies the
		// protocol and host whenever server replacement is requested.
		m_configXmlUrl              = new URL(urlString);
		m_changePasswordInformation = new ChangePasswordInformation();
		m_savePasswordInformation   = new SavePasswordInformation();
		m_urlStringBuilder          = new StringBuilder(256);
	    m_parsingElement            = ParsingElementNone;
	    m_parsingTopLevelElement    = ParsingTopLevelElementNone;
	}
		
	public ChangePasswordInformation getChangePasswordInformation()
	{
		return (m_changePasswordInformation);
	}

	public String getEnumResourceLocation()
	{
		// Valid only after a Request/Enumeration/Location element has been parsed; before that
		// m_enumAspxUrl is null and this call throws NullPointerException.
		return (m_enumAspxUrl.toExternalForm());
	}

	public String getLaunchResourceLocation()
	{
		// Valid only after a Request/Resource/Location element has been parsed; before that
		// m_launchAspxUrl is null and this call throws NullPointerException.
		return (m_launchAspxUrl.toExternalForm());
	}

	public boolean isPasswordSaveAllowed()
	{
	    // Stays false until an EnableSavePassword element inside Logon ends with the text true.
	    return (m_savePasswordInformation.m_bSavePasswordAllowed);
	}
	
	public String getConfigResourceLocation()
	{
		return (m_configXmlUrl.toExternalForm());
	}
	
	public boolean isJspServer()
	{
		return m_bIsJspServer;
	}
	
    private boolean isJspServer(URL url)
    {
    	boolean bJsp = false;
    	// getFile keeps any query string, so a URL counts only when its path-plus-query ends in
    	// .jsp; for example, a path ending in /launch.jsp counts.
    	String file = url.getFile();
    	
    	if (file.toLowerCase().endsWith(".jsp"))
    	{
    		bJsp = true;
    	}
    	
    	return bJsp;
    }

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Text is appended rather than assigned because one element's text may arrive in several
		// pieces; text seen in any other state is dropped.
		switch (m_parsingElement)
		{
			case ParsingElementLaunchLocation:
			case ParsingElementEnumLocation:
			case ParsingElementChange_PasswordLocation:
			{
				m_urlStringBuilder.append(ch, start, length);
				break;
			}

			case ParsingElementChangePasswordAllow:
			{
				m_changePasswordInformation.m_allowString.append(ch, start, length);
				break;
			}

			case ParsingElementChangePasswordMethod:
			{
				m_changePasswordInformation.m_methodString.append(ch, start, length);
				break;
			}
			
			case ParsingElementEnableSavePassword:
			{
				m_savePasswordInformation.m_enableSavePasswordString.append(ch, start, length);
				break;
			}

			case ParsingElementNone:
			default:
			{
				break;
			}
		}
	}

	public void endDocument() throws SAXException
	{
		// Runs once after the last element, when the Allow and Method text is complete.
		m_changePasswordInformation.evaluateChangePasswordPolicy();
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
	    // These branches are reached only by the end tag of the element whose start set the state.
	    // For example, in Resource > Location, the Location end builds the launch URL, and the
	    // Resource end then finds the state already None.
	    if (ParsingElementLaunchLocation == m_parsingElement)
		{
			m_launchAspxUrl = createUrl(m_urlStringBuilder.toString(), m_configXmlUrl, m_bReplaceServerLocation);
			
			if (null == m_launchAspxUrl)
			{
			    // createUrl returns null for an unparsable address, and that aborts the whole
			    // parse.
			    throw new SAXException();
			}
			
			Log.v("launch URL", m_launchAspxUrl.toExternalForm());
			
			// JSP detection looks only at the launch URL.
			m_bIsJspServer = isJspServer(m_launchAspxUrl);
		}
		else if (ParsingElementEnumLocation == m_parsingElement)
		{
		    m_enumAspxUrl = createUrl(m_urlStringBuilder.toString(), m_configXmlUrl, m_bReplaceServerLocation);
		    
		    if (null == m_enumAspxUrl)
		    {
		        throw new SAXException();
		    }
		    
		    Log.v("enum URL", m_enumAspxUrl.toExternalForm());
		}
		else if (ParsingElementChange_PasswordLocation == m_parsingElement)
		{
			m_changePasswordInformation.m_changePasswordAspxUrl = createUrl(m_urlStringBuilder.toString(), m_configXmlUrl, m_bReplaceServerLocation);

			if (null == m_changePasswordInformation.m_changePasswordAspxUrl)
			{
			    throw new SAXException();
			}
			
			Log.v("change password url", m_changePasswordInformation.m_changePasswordAspxUrl.toExternalForm());
		}
		else if ((ParsingElementEnableSavePassword == m_parsingElement) && "EnableSavePassword".equalsIgnoreCase(localName))
        {
		    m_savePasswordInformation.onComplete();
        }
		
		// Closing any of these elements clears the section state, so their child names are ignored
		// outside them. ChangePassword is not in this list, so its section state stays set after
		// its own end tag.
		if ("ConfigurationFile".equalsIgnoreCase(localName) || "Request".equalsIgnoreCase(localName) || "Logon".equalsIgnoreCase(localName))
		{
		    m_parsingTopLevelElement = ParsingTopLevelElementNone;
		}
		
		// Cleared on every end tag, including the end tags of parent and section elements.
		m_parsingElement = ParsingElementNone;
	}

	public void endPrefixMapping(String prefix) throws SAXException
	{

	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
	}

	public void processingInstruction(String target, String data) throws SAXException
	{
	}

	public void setDocumentLocator(Locator locator)
	{
	}

	public void skippedEntity(String name) throws SAXException
	{
	}

	public void startDocument() throws SAXException
	{
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
	    // Request and ChangePassword set the section state unconditionally, while Logon is entered
	    // only when no section is open.
	    if ("Request".equalsIgnoreCase(localName))
	    {
	        m_parsingTopLevelElement = ParsingTopLevelElementRequest;
	    }
        else if ("ChangePassword".equalsIgnoreCase(localName))
        {
            m_parsingTopLevelElement = ParsingTopLevelElementChangePassword;
        }
	    else if ("Enumeration".equalsIgnoreCase(localName))
	    {
	        // A child element is recognised only inside its expected section; anywhere else it
	        // leaves the state unchanged.
	        if (ParsingTopLevelElementRequest == m_parsingTopLevelElement)
	        {
	            m_parsingElement = ParsingElementRequestEnumeration;
	        }
	    }
		else if ("Resource".equalsIgnoreCase(localName))
		{
		    if (ParsingTopLevelElementRequest == m_parsingTopLevelElement)
		    {
		        m_parsingElement = ParsingElementRequestResource;
		    }
		}
		else if ("Change_Password".equalsIgnoreCase(localName))
		{
		    if (ParsingTopLevelElementRequest == m_parsingTopLevelElement)
		    {
                m_parsingElement = ParsingElementChange_Password;
		    }
		}
		else if ("Location".equalsIgnoreCase(localName))
		{
		    // A Location is read only after Resource, Enumeration or Change_Password has set the
		    // matching parent state. For example, Request > Enumeration > Location moves the state
		    // to EnumLocation. Each Location clears the buffer and reads its own replacement flag.
		    if (ParsingTopLevelElementRequest == m_parsingTopLevelElement)
		    {   
		        if (ParsingElementRequestResource == m_parsingElement)
		        {
		            m_parsingElement = ParsingElementLaunchLocation;
		            m_urlStringBuilder.setLength(0);
		            m_bReplaceServerLocation = isServerReplacementRequired(atts);
		        }
		        else if (ParsingElementRequestEnumeration == m_parsingElement)
		        {
		            m_parsingElement = ParsingElementEnumLocation;
		            m_urlStringBuilder.setLength(0);
		            m_bReplaceServerLocation = isServerReplacementRequired(atts);
		        }
		        else if (ParsingElementChange_Password == m_parsingElement)
		        {
                    m_parsingElement = ParsingElementChange_PasswordLocation;
                    m_urlStringBuilder.setLength(0);
                    m_bReplaceServerLocation = isServerReplacementRequired(atts);
		        }
		    }
		}
		else if ("Allow".equalsIgnoreCase(localName))
		{
	        if (ParsingTopLevelElementChangePassword == m_parsingTopLevelElement)
            {
                m_parsingElement = ParsingElementChangePasswordAllow;
            }
		}
		else if ("Method".equalsIgnoreCase(localName))
		{
            if (ParsingTopLevelElementChangePassword == m_parsingTopLevelElement)
            {
                m_parsingElement = ParsingElementChangePasswordMethod;
            }
		}
        else if ("Logon".equalsIgnoreCase(localName))
        {
            if (ParsingTopLevelElementNone == m_parsingTopLevelElement)
            {
                m_parsingTopLevelElement = ParsingTopLevelElementLogon;
            }
        }
		else if ("EnableSavePassword".equalsIgnoreCase(localName))
		{
            if (ParsingTopLevelElementLogon == m_parsingTopLevelElement)
            {
                m_parsingElement = ParsingElementEnableSavePassword;
            }
		}
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
	}
	
    private boolean isServerReplacementRequired(Attributes atts)
    {
        String ReplaceServerLocationString = atts.getValue("replaceServerLocation");
        
        // A missing attribute gives null, which equalsIgnoreCase treats as not equal, so
        // replacement is off by default.
        return ("true".equalsIgnoreCase(ReplaceServerLocationString));
    }

	/**
	 * Collects the EnableSavePassword text and turns it into a boolean when that element ends.
	 */
	private class SavePasswordInformation
	{
		public StringBuilder   m_enableSavePasswordString;
		public boolean         m_bSavePasswordAllowed;
		
	    public SavePasswordInformation()
	    {
	    	m_enableSavePasswordString = new StringBuilder(20);
	    }
	    
	    public void onComplete()
	    {
	    	// The text is compared without trimming, so " true " with surrounding whitespace
	    	// yields false.
	    	if ("true".equalsIgnoreCase(m_enableSavePasswordString.toString()))
	    	{
	    		m_bSavePasswordAllowed = true;  		
	    	}
	    	else
	    	{
	    		m_bSavePasswordAllowed = false;
	    	}
	    }
	}
	
    /**
     * The outer handler fills this object directly through its private fields: the URL comes from
     * Request/Change_Password/Location, and the policy comes from ChangePassword/Allow and Method.
     */
    public class ChangePasswordInformation
    {
        private URL            m_changePasswordAspxUrl;
        /**
         * These builders are never cleared, so text from repeated Allow or Method elements is
         * concatenated.
         */
        private StringBuilder  m_allowString;
        private StringBuilder  m_methodString;
        private boolean        m_bChangePasswordAllowed;
        
        public ChangePasswordInformation()
        {
            m_allowString            = new StringBuilder(64);
            m_methodString           = new StringBuilder(64);
            m_bChangePasswordAllowed = false;
        }
        
        public void evaluateChangePasswordPolicy()
        {
            String method = m_methodString.toString();
            
            // Change is allowed only when Allow is expired-only and Method is direct-with-fallback
            // or proxy; for example, Allow=expired-only with Method=direct stays false. The flag
            // can only turn true here, after starting false.
            if ("expired-only".equalsIgnoreCase(m_allowString.toString()) &&
                ("direct-with-fallback".equalsIgnoreCase(method) || "proxy".equalsIgnoreCase(method)))
            {
                m_bChangePasswordAllowed = true;
            }
        }
        
        public String getPasswordChangeUrl()
        {
            // Returns null when the document had no Change_Password Location.
            return (null != m_changePasswordAspxUrl)?(m_changePasswordAspxUrl.toExternalForm()):(null);
        }
        
        public boolean getPasswordChangeAllowed()
        {
            return (m_bChangePasswordAllowed);
        }
    }
    
    private URL createUrl(String address, URL serverUrl, boolean bReplaceServerLocation)
    {
        URL url = null;
        
        try
        {
            url = new URL(address);
            
            if (bReplaceServerLocation)
            {
                String protocol = serverUrl.getProtocol();
                String host = serverUrl.getHost();
                String path = url.getPath();
                int    port = url.getPort();
                String finalUrl = protocol + "://" + host;
                                
                // A port of -1 means the address had none, so the scheme's default port applies
                // rather than serverUrl's port.
                if (-1 != port)
                {
                    finalUrl += ":" + port;
                }
                
                finalUrl += path;
                
                url = new URL(finalUrl);
            }
        }
        catch (MalformedURLException e)
        {
            // Url creation errors handled by caller
            e.printStackTrace();
        }
        
        // Returns null for a malformed address; each caller in endElement turns that into a
        // SAXException.
        return (url);
    }
}
