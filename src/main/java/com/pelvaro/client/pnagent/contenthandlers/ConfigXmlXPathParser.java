/*
 * Reads a configuration document into URLs and flags with XPath, once, at creation.
 * createFromStream parses the stream into a DOM without namespace awareness. parseDocument then
 * fills the fields, resolving each location against the configuration URL, and the getters only
 * return what was stored. Enumeration and launch locations are read unconditionally, smartcard
 * locations only when present, and change-password settings only when a change-password location
 * exists. Fields never assigned stay null or false.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import com.pelvaro.client.Util;
import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ConfigXmlXPathParser implements IConfigXmlParser
{
    private URL m_enumUrl;
    private URL m_launchUrl;
    private URL m_configXmlUrl;
    private URL m_scEnumUrl;
    private URL m_scLaunchUrl;
    private URL m_changePasswordUrl; // optional URL required by clients needing to support password-change workflow
    private boolean m_bIsJspServer;
    private boolean m_bPasswordSaveAllowed; // enable "Save Password" checkbox
    private boolean m_bPasswordChangeAllowed; // enable secondary change password UI
    private static final String EnumUrlExpression = "/PNAgent_Configuration/Request/Enumeration/Location";
    private static final String LaunchUrlExpression = "/PNAgent_Configuration/Request/Resource/Location";
    private static final String Smartcard_EnumUrlExpression = "/PNAgent_Configuration/Request/Enumeration/Smartcard_Location";
    private static final String Smartcard_LaunchUrlExpression = "/PNAgent_Configuration/Request/Resource/Smartcard_Location";
    private static final String ChangePasswordMethodExpression = "/PNAgent_Configuration/ChangePassword/Method";
    private static final String ChangePasswordAllowExpression = "/PNAgent_Configuration/ChangePassword/Allow";
    private static final String ChangePasswordUrlExpression = "/PNAgent_Configuration/Request/Change_Password/Location";    
    private static final String EnableSavePasswordExpression = "/PNAgent_Configuration/Logon/EnableSavePassword";
    private static final String ChangePasswordAllowExpiredOnly = "Expired-Only";
    private static final String ChangePasswordMethodProxy = "Proxy";
    private static final String ChangePasswordMethodDirectWithFallback = "Direct-With-Fallback";
    
    private static final String ReplaceServerLocationAttribute = "replaceServerLocation";
    
    /**
     * absoluteConfigXmlUrl must parse as a URL, otherwise MalformedURLException, a subclass of
     * IOException, is thrown. It is also the base used when a location asks for its server part to
     * be replaced.
     */
    public static ConfigXmlXPathParser createFromStream(InputStream configXmlStream, String absoluteConfigXmlUrl) 
        throws SAXException, IOException, ParserConfigurationException, XPathExpressionException
    {
        ConfigXmlXPathParser o = new ConfigXmlXPathParser();
        Document doc = XmlUtils.readXml(configXmlStream, false /* namespaceAware */);
        o.parseDocument(doc, absoluteConfigXmlUrl);
        return o;
    }
    
    /*
     * Perform an xpath-based parsing of the config xml
     */
    private void parseDocument(Document doc, String absoluteConfigXmlUrl)
        throws MalformedURLException, XPathExpressionException
    {
        m_configXmlUrl = new URL(absoluteConfigXmlUrl);
        // Parse for the enumeration and launch URIs, and other flags
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        
        // A NODE evaluation returns the first matching element in document order, or null when
        // there is none.
        Node enumLocation = (Node)xpath.evaluate(EnumUrlExpression, doc, XPathConstants.NODE);
        m_enumUrl = buildUrl(enumLocation, m_configXmlUrl);
        
        Node launchLocation = (Node)xpath.evaluate(LaunchUrlExpression, doc, XPathConstants.NODE);
        m_launchUrl = buildUrl(launchLocation, m_configXmlUrl);

        // Determine if we're talking to a JSP or ASP PNA.
        m_bIsJspServer = Util.isJspServer(m_launchUrl);
        
        Node changePasswordLocation = (Node)xpath.evaluate(ChangePasswordUrlExpression, doc, XPathConstants.NODE);

        Node enumSCLocation = (Node)xpath.evaluate(Smartcard_EnumUrlExpression, doc, XPathConstants.NODE);
        // When a smartcard location is absent its URL stays null, and that null is what
        // getSCEnumURL or getSCLaunchURL returns.
        if (enumSCLocation != null)
            m_scEnumUrl = buildUrl(enumSCLocation, m_configXmlUrl);
        
        Node launchSCLocation = (Node)xpath.evaluate(Smartcard_LaunchUrlExpression, doc, XPathConstants.NODE);
        if (launchSCLocation != null)
            m_scLaunchUrl = buildUrl(launchSCLocation, m_configXmlUrl);

        // If there is no change-password URL defined, then we do not fiddle with
        // the two related attributes EnableSavePasswordExpression and ChangePasswordAllowExpression.
        Node changePasswordNode = (Node)xpath.evaluate(ChangePasswordUrlExpression, doc, XPathConstants.NODE);
        // Without this location both password flags stay false and getChangePasswordURL returns
        // null.
        if (changePasswordNode != null)
        {
            m_changePasswordUrl = buildUrl(changePasswordNode, m_configXmlUrl);
            // A STRING evaluation of a missing element yields an empty string, so the flag is true
            // only when the element text is exactly "true", case-sensitive.
            m_bPasswordSaveAllowed = "true".equals((String)xpath.evaluate(EnableSavePasswordExpression, doc, XPathConstants.STRING));
            String cpwAllow = (String)xpath.evaluate(ChangePasswordAllowExpression, doc, XPathConstants.STRING);
            // Change is allowed only for Allow equal to Expired-Only together with Method equal to
            // Proxy or Direct-With-Fallback; any other combination leaves it false.
            if (ChangePasswordAllowExpiredOnly.equals(cpwAllow))
            {
                String cpwMethod = (String)xpath.evaluate(ChangePasswordMethodExpression, doc, XPathConstants.STRING);
                if (ChangePasswordMethodProxy.equals(cpwMethod) || ChangePasswordMethodDirectWithFallback.equals(cpwMethod))
                {
                    m_bPasswordChangeAllowed = true;
                }
            }
        }
    }

    private static URL buildUrl(Node localei, URL refurl) throws MalformedURLException, DOMException
    {
        // The element's text content must be a parseable URL, otherwise MalformedURLException is
        // thrown.
        URL u = new URL(localei.getTextContent());
        // The location element is expected to carry the replaceServerLocation attribute. The
        // comparison is case-sensitive, so only "true" triggers the rewrite.
        if ("true".equals(localei.getAttributes().getNamedItem(ReplaceServerLocationAttribute).getNodeValue()))
        {
            u = replaceServerLocation(u, refurl);
        }
        return u;
    }

    private static URL replaceServerLocation(URL u, URL refurl) throws MalformedURLException
    {
        // Keeps the location's file part (path plus query) but takes protocol, host and port from
        // the configuration URL. For example, a location on host a, port 8080, with file
        // /p/enum?x=1, against an https configuration URL on host b with no port (-1), gives https
        // on host b, default port, file /p/enum?x=1.
        return new URL(refurl.getProtocol(), refurl.getHost(), refurl.getPort(), u.getFile());
    }

    public URL getLaunchURL()
    {
        return m_launchUrl;
    }

    public URL getEnumURL()
    {
        return m_enumUrl;
    }
    
    public URL getConfigURL()
    {
        return m_configXmlUrl;
    }
    
    public URL getChangePasswordURL() 
    {
        return m_changePasswordUrl;
    }
    
    public boolean isPasswordSaveAllowed() 
    {
        return m_bPasswordSaveAllowed;
    }

    public boolean isPasswordChangeAllowed()
    {
        return m_bPasswordChangeAllowed;
    }

    /**
     * Computed from the launch URL during parsing.
     */
    public boolean isJspServer()
    {
        return m_bIsJspServer;
    }
    
    public URL getSCLaunchURL()
    {
        return m_scLaunchUrl;
    }
    
    public URL getSCEnumURL()
    {
        return m_scEnumUrl;
    }
}
