package com.pelvaro.auth;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.AuthUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * AMUrl is an immutable URL class which also provides canonical string and key forms.
 */
public class AMUrl implements Serializable {
  
  /**
   * Constructs based on a non-null URI 
   * @param uri a URI. 
   * @throws AuthManException if the URI is invalid. 
   */
  public AMUrl(URI uri) throws AuthManException
  {         
    AuthUtils.assertTrue(uri != null, "AMUrl ctor cannot be called with null URI");
    
    try
    {
      m_uri = uri;
      m_url = m_uri.toURL();
    }
    catch(MalformedURLException e)
    {
      throw AuthManException.formatError(e, "An invalid URI was supplied");       
    }
    
    initFromUri();    
    
  }
  
  /**
   * Constructs based on a non-null URL 
   * @param url a URL. 
   * @throws AuthManException if the URL is invalid. 
   */
  public AMUrl(URL url) throws FormatException
  {                  
    AuthUtils.assertTrue(url != null, "AMUrl ctor cannot be called with null URL");

    try
    {
      m_url = url;
      m_uri = m_url.toURI();
    }
    catch(URISyntaxException e)
    {
      throw AuthManException.formatError(e, "An invalid URL was supplied");       
    }
    
    initFromUri();          
  }
  
  /**
   * Constructs based on a non-null URL string.
   * @param urlString a URL string.
   * @throws AuthManException if the URL string is invalid.
   */
  public AMUrl(String urlString) throws FormatException
  {
    boolean hasString = (urlString != null);

    AuthUtils.assertTrue(hasString, "AMUrl ctor cannot be called with null string");

    try
    {
      URL urlParsed = new URL(urlString);

      // Drop explicitly given default ports
      int intPort = urlParsed.getPort();
      // Compares the protocol case-sensitively, so an explicit default port is removed only when
      // the parsed protocol is exactly "http" or "https".
      if (("http".equals(urlParsed.getProtocol()) && 80 == urlParsed.getPort())
          || ("https".equals(urlParsed.getProtocol()) && 443 == urlParsed.getPort()))
      {
        intPort = -1;
      }

      String strQuery = "";
      if (!TextUtils.isEmpty(urlParsed.getQuery()))
      {
        strQuery = "?" + urlParsed.getQuery();
      }
      // The user-info and fragment are not carried into the rebuilt URL; only protocol, host,
      // port, path and query remain.
      String strPath = urlParsed.getPath() + strQuery;

      m_url =
        new URL(
          urlParsed.getProtocol(), urlParsed.getHost(), intPort, strPath);

      // toURI can throw URISyntaxException for characters the URL constructor accepted, such as a
      // space in the path.
      m_uri = m_url.toURI();
      // Reject URLs which produce a URI without a host
      if ( m_uri != null && m_uri.getHost() == null)
      {
        throw AuthManException.formatError("An invalid URL string was supplied");
      }

      // Runs only after the host check, because initFromUri asserts that a host is present.
      initFromUri();
    }
    catch (IllegalArgumentException e)
    {
      throw AuthManException.formatError(e, "An invalid URL string was supplied");
    }
    catch(URISyntaxException e)
    {
      throw AuthManException.formatError(e, "An invalid URL string was supplied");
    }
    catch(MalformedURLException e)
    {
      throw AuthManException.formatError(e, "An invalid URL string was supplied");
    }
  }
  
  /**
   * Derives every cached field from m_uri; both m_url and m_uri must already be set and the URI
   * must have a host.
   */
  private void initFromUri()
  {
    AuthUtils.assertTrue(m_url != null, "AMUrl internal error");
    AuthUtils.assertTrue(m_uri != null, "AMUrl internal error");
    AuthUtils.assertTrue(m_uri.getHost() != null, "AMUri host internal error");

    m_scheme = m_uri.getScheme();
    // Locale.ENGLISH keeps the lowering independent of the device locale, where a Turkish locale
    // would otherwise map "I" to a dotless i.
    m_host = m_uri.getHost().toLowerCase(Locale.ENGLISH);
    m_port = m_uri.getPort();

    // Use the "Raw" parts so we can be sure to keep the escaping intact
    m_rawQuery = m_uri.getRawQuery();
    if(m_rawQuery == null)
    {
      m_rawQuery = "";
    }

    // Standardize the path (replace empty with '/')
    String strRawPath = m_uri.getRawPath();
    if(strRawPath.isEmpty())
    {
      strRawPath = "/";
    }

    m_rawPathAndQuery = strRawPath;
    if(!m_rawQuery.isEmpty())
    {
      m_rawPathAndQuery += "?" + m_rawQuery;
    }
    
    // Fill in the default port for http and https when none was given.
    if (m_port == -1)
    {
      // Only http and https get a filled-in default; any other scheme keeps -1 and getPort()
      // returns -1.
      if ("http".equals(m_scheme))
      {
        m_port = 80;
      }
      else if("https".equals(m_scheme))
      {
        m_port = 443;
      }
    }
    
    // Our canonical Key always ends with a '/'
    m_canonicalUrlKey = 
      AuthUtils.formatMessage(
        "%s://%s%s%s",
          m_scheme,
        m_host,
        getPortSuffix(),
        m_uri.getRawPath());
    
    // The trailing slash lets isUnderUrl match whole path segments: "/ab/" does not start with
    // "/a/".
    if(m_canonicalUrlKey.charAt(m_canonicalUrlKey.length()-1) != '/')
    {
      m_canonicalUrlKey += "/";
    }
                 
    m_canonicalUrlStr = 
      AuthUtils.formatMessage(
          "%s://%s%s%s", 
          m_scheme, 
          m_host, 
          getPortSuffix(),
          m_rawPathAndQuery);    
  }
  
  // returns ":8080" or "", never null. Intended for internal use.
  private String getPortSuffix()
  {
    // Always omit default ports
    if(m_scheme.equals("http") && m_port == 80)
    {
      return "";
    }
    if(m_scheme.equals("https") && m_port == 443)
    {
      return "";
    }
    
    // URIs with no explicit port will have a port of -1; omit it.
    if(m_port == -1)
    {
      return "";
    }

    return ":" + m_port; 
  }
    
  /**
   * Returns the canonical URL string: scheme and lower-case host, default ports omitted,
   * followed by the raw path and query.
   * @return a URL string
   */
  public String getCanonicalUrlStr()
  {
    return m_canonicalUrlStr;
  }

  /**
   * Returns the URL host in all lower case.
   * @return a non-null host
   */
  public String getHost()
  {
    return m_host;
  }
  
  /**
   * Throws instead of comparing; callers must use isSameUrl or hasSameKey. Keep this consistent
   * with hashCode.
   */
  public boolean equals (Object o)
  {
    throw new RuntimeException("Don't use AMUrl.equals"); 
  }

  /**
   * Returns the raw "path?query" string.
   * The query part is left out when empty; an empty path is given as "/".
   * @return a non-null string starting with a slash
   */
  public String getRawPathAndQuery()
  {
    return m_rawPathAndQuery;
  }
  
  /**
   * Returns the port, with 80 or 443 filled in for http or https when none was given.
   */
  public int getPort()
  {
    return m_port;
  }

  /**
   * Throws, so an AMUrl cannot be used as a key in a HashMap or HashSet.
   */
  public int hashCode ()
  {
    throw new RuntimeException("Don't use AMUrl.hashCode"); 
  }

  /**
   * Returns the raw query string without the leading '?'.
   * @return a non-null, possibly-empty query string.
   */
  public String getRawQuery()
  {
    return m_rawQuery;
  }
    
  /**
   * Returns the URL scheme.
   */
  public String getScheme()
  {
    return m_scheme;
  }
  
  /**
   * Returns the canonical key: scheme, host, port suffix and raw path without the query.
   * @return the key with a guaranteed trailing slash.  
   */    
  public String getCanonicalUrlKey()
  {
    return m_canonicalUrlKey;
  }

  /**
   * Returns true iff the canonical URL string of url is exactly the same as this one.
   * @param url any URL or null
   * @return true if the canonicalUrl strings are the same; false otherwise and for null
   */
  public boolean isSameUrl(AMUrl url)
  {
    if(url == null)
    {
      return false;
    }
    
    return getCanonicalUrlStr().equals(url.getCanonicalUrlStr());
    
  }
  
  /**
   * Returns true iff the canonical key of url begins with that of this one.
   * @param url a non-null URL
   * @return whether url is under the URL path of this one (file system path style).
   */
  public boolean isUnderUrl(AMUrl url)
  {
                           
    // Here url is the possible child and this object is the prefix; a null url throws
    // NullPointerException.
    return 
      url.getCanonicalUrlKey().startsWith(getCanonicalUrlKey());          
  }
  
  /**
   * Returns true iff the canonical key of url is the same as that of this one.
   * @param url a non-null URL  
   * @return whether this URL and the specified URL have identical canonical keys. 
   */
  public boolean hasSameKey(AMUrl url)
  {                                    
    return getCanonicalUrlKey().equals(url.getCanonicalUrlKey());          
  }
  
  /**
   * Returns the URI converted to a string.
   */
  public String toUriString()
  {
    return m_uri.toString();
  }

  /**
   * Returns the internal URI.
   */
  public URI getUri()
  {
    return m_uri;
  }

  /**
   * Returns the internal URL.
   */
  public URL getUrl()
  {
    return m_url;
  }

  public String toString()
  {
    return toUriString();
  }
  
  private URL m_url;
  private URI m_uri;
  
  // URI components.
  private String m_scheme;
  private String m_host;
  private int    m_port; 
  private String m_rawPathAndQuery;  
  private String m_rawQuery;

  private String m_canonicalUrlKey;
  private String m_canonicalUrlStr;

  private static final long serialVersionUID = 6364811497604513633L;
}
