package com.pelvaro.auth.impl;

import authservice.XmlRequest;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * <p>
 * A set of utilities relating to the Apache HTTP library.
 * </p>
 */
public class HttpUtils {

  /**
   * Attempts to retrieve a named cookie from the supplied HttpResponse.
   * <p>
   * Could return null if no matching cookie is found.
   *
   * @param requiredCookieName name of cookie required
   * @param response           HttpResponse to be queried (mustn't be null)
   * @return the matching cookie, otherwise null
   */
  public static HttpCookie getCookie(String requiredCookieName, HttpResponse response) {
    // Only headers named exactly "Set-Cookie" as matched by the response are searched; a response
    // with none gives an empty array and so a null result.
    Header[] headers = response.getHeaders("Set-Cookie");

    return findCookie(requiredCookieName, headers);
  }

  /**
   * Retrieves the cookie with the given name from a set of headers
   *
   * @param requiredCookieName
   * @param headers
   * @return the matching cookie, otherwise null
   */
  public static HttpCookie getCookieFromHeaders(String requiredCookieName, Header[] headers) {
    // Unlike getCookie, this filters a mixed header array itself, comparing names
    // case-insensitively, so "set-cookie" also counts.
    List<Header> setCookieHeaders = new ArrayList<Header>();

    for (Header h : headers) {
      if ("Set-Cookie".equalsIgnoreCase(h.getName())) {
        setCookieHeaders.add(h);
      }
    }

    return findCookie(requiredCookieName, setCookieHeaders.toArray(new Header[setCookieHeaders.size()]));
  }

  /**
   * Extract cookie from headers by name.
   * @param requiredCookieName
   * @param headers
   * @return cookie or null
   */
  public static HttpCookie findCookie(String requiredCookieName, Header[] headers) {
    // The first header and, within it, the first parsed cookie with a matching name wins; later
    // duplicates are never seen. The name match is case-sensitive.
    for (Header ch : headers) {
      // HttpCookie.parse throws IllegalArgumentException on a malformed header value, which
      // propagates out of this method.
      List<HttpCookie> l = HttpCookie.parse(ch.getValue());
      for (HttpCookie cookie : l) {
        if (requiredCookieName.equals(cookie.getName())) {
          return cookie;
        }
      }
    }

    return null;
  }

  /**
   * Null headers or a null request make this a no-op. The raw map is cast to String entries, so a
   * non-String key or value fails with ClassCastException inside the loop.
   */
  public static void applyHeaders(Map headers, HttpRequestBase request) {
    if (headers != null && request != null) {
      for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) headers.entrySet()) {
        // setHeader replaces any existing header of the same name rather than adding a second one.
        request.setHeader(new BasicHeader(entry.getKey(), entry.getValue()));
      }
    }
  }

  /**
   * Null headers are skipped, but unlike applyHeaders the request must not be null.
   */
  static void applyHeaderList(HttpRequestBase request, List<Header> headers) {
    if (headers != null) {
      for (Header h : headers) {
        request.setHeader(h);
      }
    }
  }

  /**
   * No null check here: a null array throws NullPointerException.
   */
  static void applyHeaderArray(HttpRequestBase request, Header[] headers) {
    for (Header h : headers) {
      request.setHeader(h);
    }
  }

  public static HttpRequestBase cloneRequest(HttpRequestBase original) {
    HttpRequestBase clone;
    try {
      clone = (HttpRequestBase) original.clone();
    } catch (CloneNotSupportedException e) {
      // The failure is rethrown unchecked so callers need not declare CloneNotSupportedException.
      throw new RuntimeException("HttpRequestBase clone failed - is your POST entity not repeatable?", e);
    }
    return clone;
  }

  @SneakyThrows
  public static AMUrl constructUrlFromHostRelativePath(AMUrl baseUrl, String hostRelativePath) {
    AMUrl location = new AMUrl(AuthUtils.formatMessage("%s://%s:%d%s",
      baseUrl.getScheme(), baseUrl.getHost(), baseUrl.getPort(), hostRelativePath));

    // If the path itself altered the authority (say it began with "@other"), the parsed result
    // would differ from baseUrl in host, port or scheme, and that is rejected as a format error.
    if (!urlsMatch(baseUrl, location)) {
      throw AuthManException.formatError("ConstructUrlFromHostRelativePath was passed an invalid argument baseUrl='%s' hostRelativePath='%s'", baseUrl, hostRelativePath);
    }
    return location;
  }

  public static void consumeEntity(HttpResponse response) {
    if (response != null) {
      HttpEntity responseEntity = response.getEntity();

      if (responseEntity != null) {
        try {
          // Releasing the entity frees the underlying connection; a failure while draining it is
          // ignored, since the caller is done with the response.
          responseEntity.consumeContent();
        } catch (IOException e) {
          /* Ignored */
        }
      }
    }
  }

  public static boolean matchesContentType(String contentType, String expectedMime) {
    /* The Content-Type may have (amongst other things) a character set after a semi-colon,
      so truncate at the first semi-colon before comparing.  We also trim surrounding whitespace. */
    if (contentType == null) {
      return false;
    }
    if (expectedMime == null) {
      return false;
    }
    // split on an empty string still yields one element, so components[0] is always present;
    // "text/html; charset=UTF-8" reduces to "text/html".
    String[] components = contentType.split(";");
    String justMime = components[0].trim();
    return (expectedMime.compareToIgnoreCase(justMime) == 0);
  }

  public static String cookieToString(HttpCookie cookie) {
    return cookie.getName() + "=" + cookie.getValue();
  }

  /* Gets an entity for an xml request.
    * The XML is encoded in UTF-8.
    */
  @SneakyThrows
  static HttpEntity serializeXmlEntity(XmlRequest req) {
    HttpEntity rc = null;
    try {
      // The Document is serialized to a String first, and StringEntity then encodes that String as
      // UTF-8 bytes.
      String xmlString = XmlParser.serializeXml(req.toDocument());
      rc = new StringEntity(xmlString, "UTF-8");
    } catch (ParserConfigurationException e) {
      throw AuthManException.systemError(e, "There was a problem serializing an XML document");
    } catch (TransformerException e) {
      throw AuthManException.systemError(e, "There was a problem serializing an XML document");
    }
    return rc;
  }

  /**
   * Return the cookie with the given name.
   *
   * @param name     the name of the cookie to retrieve
   * @param response the HTTP response
   * @return the cookie with the given name
   * @throws AuthManException if there was no matching cookie
   */
  public static HttpCookie getRequiredCookie(String name, HttpResponse response) throws AuthManException {
    HttpCookie rc = getCookie(name, response);
    if (rc == null) {
      // This is reported as a protocol error, not a format error, because the server omitted
      // something the exchange requires.
      throw AuthManException.protocolError("Response did not contain the expected cookie: %s", name);
    }
    return rc;
  }

  /**
   * Return the locale in a format useful for an HTTP header.
   *
   * @return String corresponding to default locale
   */
  public static String getLocaleValue() {
    Locale def = Locale.getDefault();

    // The default locale is sent first, with "en" as a fallback. For en_GB this gives "en-GB, en".
    // A locale with no country gives a trailing dash, as in "fr-, en".
    return String.format("%s-%s, en", def.getLanguage(), def.getCountry());
  }

  /**
   * Create the Accept-Language HTTP header.
   *
   * @return BasicHeader containing the formated locale as the value.
   */
  public static Header createLanguageHeader() {
    return new BasicHeader("Accept-Language", getLocaleValue());
  }

  /**
   * Return the value of the HTTP header with the given name or null if the header
   * is not present. Also looks for meta HTTP headers in the body of the response.
   *
   * @param response   A base HTTP response (not null)
   * @param name       the name of the header to find
   * @return the value of the first header matching the name or null if none was found
   */
  public static String getHeaderOrMetaHeader(HttpTransaction response, String name) {
    // A real header always takes precedence over a meta tag in the body.
    String rc = response.getHeaderOrDefault(name, null);

    if (rc == null) {
      /* The header was not present so look for a meta tag */
      try {
        // The body is decoded only when one exists; a decode failure is logged and null is
        // returned rather than thrown.
        if (response.getBody() != null) {
          rc = parseMetaHeader(response.getBodyAsString(), name);
        }
      } catch (AuthManException e) {
        /* If the body was invalid, we can still return the default */
        AuthUtils.logInfoFormatted("getHeaderOrMetaHeader for '%s' could not decode the meta tag as UTF8 - ignoring it", name);
      }
    }
    return rc;
  }

  public static String getHeaderOrMetaHeader(HttpResponse response, String bodyString, String name) {
    // Same as the overload above, but the caller supplies the already-decoded body. That matters
    // when the entity stream has already been consumed.
    String rc = getFirstHeaderValue(response, name);

    if (rc == null) {
      /* The header was not present so look for a meta tag */
      try {
        rc = parseMetaHeader(bodyString, name);
      } catch (AuthManException e) {
        /* If the body was invalid, we can still return the default */
        AuthUtils.logInfoFormatted("getHeaderOrMetaHeader for '%s' could not decode the meta tag as UTF8 - ignoring it", name);
      }
    }
    return rc;
  }

  /**
   * Get the value of the indicated header.
   *
   * @param response containing the header
   * @param name     of header to retrieve value for
   * @return null if there is no matching header
   */
  static String getFirstHeaderValue(HttpResponse response, String name) {
    String rc = null;
    Header h = response.getFirstHeader(name);

    if (h != null) {
      rc = h.getValue();
    }
    return rc;
  }

  /**
   * Return the value of a header and fail if this doesn't exist.
   *
   * @param response containing the header
   * @param name     name of header to retrieve the value from
   * @return the value of the header
   */
  @SneakyThrows
  static String getRequiredHeaderValue(HttpResponse response, String name) {
    String rc = null;
    Header h = response.getFirstHeader(name);

    if (h == null) {
      throw AuthManException.protocolError("Response did not have expected header: '%s'", name);
    }
    rc = h.getValue();
    return rc;
  }

  /**
   * Find the value of an HTTP meta tag in the document body.
   * <p>
   * The meta tag must have an HTTP-Equiv value the same as the parameter metaTagName. The
   * document is a String and so no charset conversion is possible.
   *
   * @param html        The document to parse
   * @param metaTagName Name of the meta tag attribute to look for
   * @return The value of the meta tag's content
   */
  public static String parseMetaHeader(String html, String metaTagName) throws AuthManException {
    String rc = null;

    if (html != null && metaTagName != null) {
      // The match is literal and case-sensitive: upper-case "META", this exact attribute order,
      // double quotes, and a single space between attributes. Any other spelling is not found.
      String prefix = "<META http-equiv=\"" + metaTagName + "\" content=\"";
      int start = html.indexOf(prefix);

      if (start >= 0) {
        start += prefix.length();
        // The value ends at the first '">' after the start, so a value that contains that sequence
        // is truncated there.
        int end = html.indexOf("\">", start);
        if (end >= 0) {
          rc = AuthUtils.extractTextContent(html.substring(start, end));
        }
      }
    }
    return rc;
  }

  static AuthManException createErrorFromResponse(
    HttpRequestBase request,
    HttpResponse response,
    IOException e,
    boolean retryable,
    String offlineUrl) {
    AuthManException rc = null;
    // An I/O exception takes precedence over any status code. A response that is neither an I/O
    // failure nor a proxy status yields null, meaning no error.
    if (e != null) {
      /* Something went wrong - convert the error into a network error */
      rc = AuthManException.networkIOError(e, retryable, offlineUrl);
    } else if (response != null) {
      /* Otherwise it may be a proxy error if the http status code tells us so */
      int code = response.getStatusLine().getStatusCode();
      if (isProxyErrorStatus(code)) {
        rc = AuthManException.httpProxyError(request, code);
      }
    }
    return rc;
  }

  /**
   * Extracts the response body as a UTF-8 string.
   *
   * @param response
   * @return null if there is no body otherwise the body as a string. If the entity has been read
   * using a differnet charset conversion problems may occur.
   */
  @SneakyThrows
  public static String getResponseBodyAsUtf8String(HttpResponse response) throws AuthManException {
    String bodyString = null;
    try {
      HttpEntity httpEntity = response.getEntity();

      if (httpEntity != null) {
        InputStream httpStream = httpEntity.getContent();
        if (httpStream != null) {
          // The whole body is read into memory; its declared charset is ignored and UTF-8 is
          // always used.
          byte[] bodyArr = org.apache.commons.io.IOUtils.toByteArray(httpStream);
          bodyString = new String(bodyArr, "UTF-8");
        }
      }
    } catch (IOException e) {
      AuthUtils.logDebug("getResponseBodyAsUtf8String could not read the content stream from the HttpEntity");
      throw AuthManException.protocolError("getResponseBodyAsUtf8String could not read the content stream from the HttpEntity: " +
        e.getMessage());
    } finally {
      // The entity is consumed in every case, so the response body cannot be read again after this
      // call.
      consumeEntity(response);
    }
    return bodyString;
  }

  /**
   * Return value of the Content-Type header
   *
   * @param response to examine
   * @return The header's value or an empty string if it is absent
   */
  static String getContentType(HttpResponse response) {
    // An empty string rather than null is returned, so matchesContentType always gets a non-null
    // value here and simply finds no match.
    String rc = "";
    Header ch = response.getFirstHeader("Content-Type");

    if (ch != null) {
      rc = ch.getValue();
    }
    return rc;
  }

  static boolean urlsMatch(AMUrl a, AMUrl b) {
    // Host and scheme are compared case-sensitively, so "HTTPS" and "https" do not match.
    return
      a.getHost().equals(b.getHost()) &&
        a.getPort() == b.getPort() &&
        a.getScheme().equals(b.getScheme());
  }

  public static boolean isProxyErrorStatus(int statusCode) {
    return statusCode == 502 /* Bad Gateway */ ||
      statusCode == 407 /* Proxy Authentication Required */ ||
      statusCode == 504 /* Gateway Timeout */;
  }

  public static boolean isCookieValid(HttpCookie cookie) {
    return !cookie.hasExpired();
  }

  public static Boolean hasSetCookieHeader(HttpResponse response) {
    // Returns a boxed Boolean that is never null.
    return hasSetCookieHeaders(response.getHeaders("Set-Cookie"));
  }

  public static Boolean hasSetCookieHeaders(Header[] headers) {
    List<Header> setCookieHeaders = new ArrayList<Header>();

    // This repeats the filter in getCookieFromHeaders; a null array throws NullPointerException.
    for (Header h : headers) {
      if ("Set-Cookie".equalsIgnoreCase(h.getName())) {
        setCookieHeaders.add(h);
      }
    }

    return (setCookieHeaders.size() > 0 ? true : false);
  }

  public static boolean contentTypeMatches(HttpResponse response, String required) {
    return matchesContentType(getContentType(response), required);
  }
}
