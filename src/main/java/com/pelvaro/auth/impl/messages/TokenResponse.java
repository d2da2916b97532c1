package com.pelvaro.auth.impl.messages;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextMapperBuilder;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Parses a requesttokenresponse document; lifetime, for-service and token must all be non-empty.
 */
public class TokenResponse {
    /**
     * Content type for response from authentication manager.
     */
    public static final String ContentType	= "application/vnd.citrix.requesttokenresponse+xml";
  
 
    // XML namespaces
    /**
     * Namespace for a token response
     */
    private static final String TokenResponseNamespace	                  = "http://pelvaro.com/delivery-services/1-0/auth/requesttokenresponse";
    
    /**
     * Namespace prefix for a token response
     */
    private static final String TokenResponseNamespacePrefix	          = "p";
    
    // XPath expressions
    /**
     * XPath expression to retrieve lifetime from a token response.
     */
    private static final String lifetimeQuery = "//" + TokenResponseNamespacePrefix + ":requesttokenresponse/" + TokenResponseNamespacePrefix + ":lifetime";

    /**
     * XPath expression to retrieve service realm to which the issued token applies.
     */
    private static final String forServiceQuery = "//" + TokenResponseNamespacePrefix + ":requesttokenresponse/" + TokenResponseNamespacePrefix + ":for-service";

    /**
     * XPath expression to retrieve an issued authentication token.
     */
    private static final String tokenQuery= "//" + TokenResponseNamespacePrefix + ":requesttokenresponse/" + TokenResponseNamespacePrefix + ":token";
 
    /**
     * Namespace context mapper.
     */
    private static final NamespaceContext s_ContextMapper;
    
    static
    {
       NamespaceContextMapperBuilder b = new NamespaceContextMapperBuilder();
       
       b.add(TokenResponseNamespace, TokenResponseNamespacePrefix);
       
       s_ContextMapper = b.createNamespaceContext();
 
    }
    
    public String m_lifetime;
    public String m_forService;
    public String m_token;
    
    /**
     * Creates a token response form a w3c DOM document.
     * @param xmlDocument where from pull out the token response.
     * @return token response.
     * @throws AuthManException
     */
    public static TokenResponse createFromXmlDocument(Document xmlDocument) throws AuthManException
    {
       try
       {
          TokenResponse tokenResponse = new TokenResponse();
          
          XPath xpath = XPathFactory.newInstance().newXPath();
          
          xpath.setNamespaceContext(s_ContextMapper);

          // XPath STRING evaluation returns "" for a missing element, which isValid then rejects.
          tokenResponse.m_lifetime = (String)xpath.evaluate(lifetimeQuery, xmlDocument, XPathConstants.STRING);
          
          tokenResponse.m_forService = (String)xpath.evaluate(forServiceQuery, xmlDocument, XPathConstants.STRING);
          
          tokenResponse.m_token = (String)xpath.evaluate(tokenQuery, xmlDocument, XPathConstants.STRING);
          
          if(tokenResponse.isValid()){
        	  return tokenResponse;
          }
          else {
             // An incomplete response is a format error, distinct from an unparseable one.
             throw AuthManException.formatError("Invalid TokenResponse");        	  
          }
       }
       catch (XPathExpressionException e){
          throw AuthManException.formatError(e, "The token response could not be parsed");
       }
    }

    private boolean isValid(){
    	return !TextUtils.isEmpty(m_lifetime)
    		&& !TextUtils.isEmpty(m_forService)
    		&& !TextUtils.isEmpty(m_token);
    }  
}
