package com.pelvaro.client.io.net.ip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class implements HTTP communication functions over TCP/IP. It supports
 * standard GET requests with HTTP/1.1. Chunked responses from the server are
 * handled. No support is provided for secure (SSL) connections.
 * It is not advisable to use this class for other communication purposes.
 * 
 */

public final class HTTPTransport {

  /**
   * A URL split into scheme, authority, host, port and suffix.
   */
  static class ParsedURL {

    private final String urlString;

    private final URL url;

    private final String host;

    private final String prefix;

    private final String scheme;

    private final String authority;

    private final String suffix;

    private int port;

    /**
     * Parses the url into the various fields.
     */
    public ParsedURL(String urlToParse) throws IOException {
      this.urlString = urlToParse;
      try {
        url = new URL(urlString);
      } catch (MalformedURLException e) {
        throw new IOException("INVALID_PAC_URL: " + urlString);
      }
      host = url.getHost();
      // indexOf finds the first occurrence of the host text, so a host string that also appears
      // earlier in the URL (for example inside user info) makes the prefix end too soon.
      int hostIndex = urlString.indexOf(host);
      if (hostIndex < 0) {
        throw new IOException("INVALID_PAC_URL: " + urlString);
      }
      this.prefix = urlString.substring(0, hostIndex);
      int prefixLength = prefix.length();
      int schemeEndIndex = prefix.indexOf(':');
      if (schemeEndIndex >= 0) {
        while (schemeEndIndex < prefixLength - 1
            && prefix.charAt(schemeEndIndex + 1) == '/') {
          schemeEndIndex++;
        }
        this.scheme = prefix.substring(0, schemeEndIndex + 1);
      } else {
        this.scheme = "";
      }
      this.authority = prefix.substring(schemeEndIndex + 1);

      int suffixStartIndex = hostIndex + host.length();
      // The suffix starts at the first '/' after the host, which drops an explicit ":port"; with
      // no slash it keeps whatever follows the host, possibly "".
      int suffixSlashIndex = urlString.indexOf('/', suffixStartIndex);
      if (suffixSlashIndex >= 0) {
        this.suffix = urlString.substring(suffixSlashIndex);
      } else {
        this.suffix = urlString.substring(suffixStartIndex);
      }
      this.port = url.getPort();
      if (port < 0) {
        port = 80;
      }
    }

    /**
     * Construct a parsed URL from pieces
     */
    public ParsedURL(String host, int port) {
      // Pieces-only form used for CONNECT tunnelling; scheme, suffix and URL are null, so it must
      // only reach the tunnelling branch.
      url = null;
      prefix = null;
      scheme = null;
      authority = null;
      suffix = null;
      urlString = null;
      this.host = host;
      this.port = port;
    }

    /**
     * Return the name of the host part of the url.
     */
    public String getHost() {
      return host;
    }

    /**
     * Return the part of the URL before the host
     */
    public String getPrefix() {
      return prefix;
    }

    /**
     * Return the scheme of the URL, including the ':' and any following slashes
     */
    public String getScheme() {
      return scheme;
    }

    /**
     * Return the part of the URL between the scheme and the host
     */
    public String getAuthority() {
      return authority;
    }

    /**
     * Return the part of the URL after the host.
     */
    public String getSuffix() {
      return suffix;
    }

    /**
     * Return the port of the URL.
     */
    public int getPort() {
      return port;
    }

    public String getURL() {
      return urlString;
    }
  }

  private static final String HTTP1_0 = "HTTP/1.0";
  private static final String HTTP1_1 = "HTTP/1.1";

  /*
   * Static fields related to HTTP protocol
   */
  private static final String CRLF = "\r\n";
  private static final char SP = ' ';
  private static final char LF = '\n';
  private static final char CR = '\r';
  private static final String LIST_DELIM = ", ";
  private static final String ENCODING_CHUNKED = "chunked";

  /*
   * static headers
   */
  private static final String ACCEPT_CHARSET = "Accept-Charset: US-ASCII, ASCII, ANSI_X3.4-1968; q=0.9, ISO646-US; q=0.7, ANSI_X3.4-1986; q=0.6, us; q=0.4, IBM467; q=0.2, cp367; q=0.2, *; q=0.1";
  private static final String ACCEPT_ENCODING = "Accept-Encoding: identity, ";
  private static final String CACHE_CONTROL = "Cache-Control: no-cache, no-store";
  private static final String CONNECTION = "Connection: close";
  private static final String PRAGMA = "Pragma: no-cache";
  private static final String USER_AGENT = "User-Agent: Mozilla/4.0 (compatible; JICA/7.0)";

  private HTTPTransport() { /* don't allow anyone to create this class */
  }

  /**
   * Connect to a URL to download data.
   */
  public static InputStream connectToURL(String pacURL, Credentials credentials)
      throws IOException {
    ParsedURL parsedURL = new ParsedURL(pacURL);
    // Host and port of the URL itself are passed as the connect target, so proxying stays false
    // unless a redirect changes the host.
    Object retVal = connectToURL(null, parsedURL, parsedURL.getHost(),
        parsedURL.getPort(), false, null, true);
    if (!(retVal instanceof InputStream)) {
      throw new IllegalStateException("Expected InputStream, obtained: "
          + retVal.getClass().getName());
    }
    return (InputStream) retVal;
  }

  /**
   * Set up a tunnel connection through an HTTP proxy.
   */
  public static Socket tunnelConnection(Socket baseSocket, String destHost,
      int destPort, String proxyHost, int proxyPort,
      String authorizationResponse, boolean proxyUseFQDN) throws IOException {
    ParsedURL parsedURL = new ParsedURL(destHost, destPort);
    Object retVal = connectToURL(baseSocket, parsedURL, proxyHost, proxyPort,
        true, authorizationResponse, proxyUseFQDN);
    if (!(retVal instanceof Socket)) {
      throw new IllegalStateException("Expected Socket, obtained: "
          + retVal.getClass().getName());
    }
    return (Socket) retVal;
  }

  /**
   * The core connection, parsing, and retrying methods. This parses the url and
   * obtains the appropriate stream if successful.
   * 
   * @param parsedURL
   *          the url to get.
   * @param proxyHost
   *          the host to connect to; when it differs from the url host it is
   *          treated as a proxy. Must not be null.
   * @param proxyPort
   *          the port to connect to.
   * @param tunnelling
   *          if true set up tunnel mode.
   * @param authorizationResponse
   *          optional proxy authorization value.
   * @return an InputStream if request succeeds, a Socket if tunnelling.
   * @throws IOException
   *           if there is a problem.
   */
  private static Object connectToURL(Socket baseSocket, ParsedURL parsedURL,
      String proxyHost, int proxyPort, boolean tunnelling,
      String authorizationResponse, boolean proxyUseFQDN) throws IOException {
    InputStream ins;
    String scheme = parsedURL.getScheme();
    // The scheme comparison is exact apart from case, so "http:/" or a scheme without slashes is
    // rejected.
    if (!tunnelling && (scheme == null || !scheme.equalsIgnoreCase("http://"))) {
      throw new UnknownServiceException("Unsupported URL protocol: " + scheme);
    }

    boolean connect = true;
    boolean write = true;
    Socket socket = null;
    Object result = null;
    OutputStream os = null;
    boolean authenticate = authorizationResponse != null;

    while (true) {
      String host = parsedURL.getHost();
      int port = parsedURL.getPort();
      String suffix = parsedURL.getSuffix();

      parsedURL.getAuthority();
      String hostPort = host + ":" + port;
      // When FQDN is not wanted the host is resolved locally and the CONNECT line carries the
      // numeric address.
      if (!proxyUseFQDN) {
        try {
          hostPort = InetAddress.getByName(host).getHostAddress() + ":" + port;
          if (ProxyDebug.doProxyDebug()) {
            System.out
                .println("HostPort got after DNS lookup is.." + hostPort);
          }
        } catch (java.io.IOException e1) {
          /*
           * On lookup failure the unresolved host:port is kept.
           */
        }
      }
      // A connect target different from the request host marks the request as going through a
      // proxy, which changes the request line and the authorization header name.
      boolean proxying = !proxyHost.equalsIgnoreCase(host);

      if (connect) {
        // A supplied base socket is reused on every round, including after a redirect.
        if (baseSocket != null) {
          socket = baseSocket;
          result = socket;
        } else {
          socket = new Socket(proxyHost, proxyPort);
          result = socket;
        }
        os = socket.getOutputStream();
      }

      if (write) {
        String requestString;
        if (tunnelling) {
          requestString = "CONNECT " + hostPort + " " + HTTP1_1 + CRLF;
        } else {
          if (proxying) {
            // A proxy gets the full URL in the request line.
            requestString = "GET " + parsedURL.getURL() + " " + HTTP1_1 + CRLF;
          } else {
            requestString = "GET " + suffix + " " + HTTP1_1 + CRLF;
          }
        }

        requestString += ACCEPT_CHARSET + CRLF;
        requestString += ACCEPT_ENCODING + CRLF;
        requestString += CACHE_CONTROL + CRLF;
        requestString += CONNECTION + CRLF;
        // The Host header names the connect target, not the requested host.
        requestString += "Host: " + proxyHost + ":" + proxyPort + CRLF;
        requestString += PRAGMA + CRLF;
        requestString += USER_AGENT + CRLF;

        if (authenticate) {
          if (proxying || tunnelling) {
            requestString += "Proxy-Authorization: ";
          } else {
            requestString += "Authorization: ";
          }
          requestString += authorizationResponse + CRLF;
        }

        requestString += CRLF;
        if (ProxyDebug.doProxyDebug()) {
          // Keep the authorization value out of the debug output.
          String loggedRequest = authenticate
              ? requestString.replace(authorizationResponse, "<hidden>")
              : requestString;
          System.out
              .println("\n\n\nHTTPTransport.connectToURL() >>>>>> Request String = "
                  + loggedRequest);
        }

        byte requestBytes[] = null;
        try {
          // The request is sent as ASCII; the platform default charset is used only if ASCII is
          // unavailable.
          requestBytes = requestString.getBytes("ASCII");
        } catch (UnsupportedEncodingException e1) {
          requestBytes = requestString.getBytes();
        }
        os.write(requestBytes);
      }

      // Reconnect and resend on the next round unless told otherwise.
      connect = true;
      write = true;

      // Obtain the header string
      ins = socket.getInputStream();
      StringBuffer responseHeaderBuffer = new StringBuffer();
      // Reads until an empty line; "\n\n" and "\n\r\n" both end the header, and CRs elsewhere stay
      // in the text and are removed later by trim.
      while (true) {
        int c = ins.read();
        if (c < 0) {
          break; // real break
        }
        if (c == LF) {
          c = ins.read();
          if (c < 0) {
            throw new ProtocolException(
                "Invalid response - header not terminated.");
          }
          // After LF CR, a following non-LF character is appended while the CR itself is dropped.
          if (c == CR) {
            c = ins.read();
          }
          if (c == LF) {
            break;
          }
          responseHeaderBuffer.append(LF);
          responseHeaderBuffer.append((char) c);
        } else {
          responseHeaderBuffer.append((char) c);
        }
      }

      // parse header info
      String responseHeader = responseHeaderBuffer.toString();
      if (ProxyDebug.doProxyDebug()) {
        System.out
            .println("\n\n\nHTTPTransport.connectToURL() >>>>>> Response Header = "
                + responseHeader);
      }
      Hashtable headers = new Hashtable();

      int statusCode = 0;
      String reason = null;
      boolean sawMainResponseLine = false;
      String prevHeaderKey = null;

      StringTokenizer tkn = new StringTokenizer(responseHeader, "\n");
      String header;
      while (tkn.hasMoreTokens()) {
        header = (String) tkn.nextToken();
        int colonIndex = header.indexOf(':');
        if (colonIndex < 0) {
          // A line without a colon after the status line is appended to the previous header,
          // joined with ",".
          if (sawMainResponseLine) {
            // This should be a continuation of the headers
            if (prevHeaderKey == null) {
              throw new ProtocolException("Illegal HTTP response header: "
                  + header);
            } else {
              String prevValue = (String) headers.get(prevHeaderKey);
              if (prevValue == null) {
                headers.put(prevHeaderKey, header.substring(colonIndex + 1)
                    .trim());
              } else {
                headers.put(prevHeaderKey,
                    prevValue + "," + header.substring(colonIndex + 1).trim());
              }
            } // end prev header key was not null
          } else {
            // This is the main response line.
            if (header.startsWith("HTTP")) {
              sawMainResponseLine = true;
              // Looks kosher, parse it
              header = header.replace('\t', SP); // strange cases of tabs being
              // used
              int slashIndex = header.indexOf('/');
              if (slashIndex >= 0) {
                String version = header.substring(slashIndex + 1).trim();
                int dotIndex = version.indexOf('.');
                if (dotIndex >= 0) {
                  try {
                    Integer.parseInt(version.substring(0, dotIndex));
                  } catch (NumberFormatException e) {
                    // ignore
                  }
                  try {
                    Integer.parseInt(version.substring(dotIndex + 1));
                  } catch (NumberFormatException e) {
                    // ignore
                  }
                }
              } // end correct slash index
              // With no '/' this searches from index 0, so "HTTP 200 OK" still yields status 200.
              int spaceIndex = header.indexOf(SP, slashIndex + 1);
              int secondSpaceIndex = header.indexOf(SP, spaceIndex + 1);
              if (spaceIndex >= 0) {
                String statusCodeStr;
                if (secondSpaceIndex >= 0) {
                  statusCodeStr = header.substring(spaceIndex, secondSpaceIndex)
                      .trim();
                } else {
                  statusCodeStr = header.substring(spaceIndex).trim();
                }
                try {
                  statusCode = Integer.parseInt(statusCodeStr);
                } catch (NumberFormatException e) {
                  throw new ProtocolException("Don't understand status code: "
                      + header);
                }
                if (secondSpaceIndex >= 0) {
                  reason = header.substring(secondSpaceIndex).trim();
                }
              } else {
                throw new ProtocolException("Misunderstood status header: "
                    + header);
              }

            } else {
              throw new ProtocolException("Illegal HTTP response header: "
                  + header);
            }
          } // end more header lines
        } else { // colon index >= 0
          String headerk = header.substring(0, colonIndex).trim();
          prevHeaderKey = headerk;
          String prevValue = (String) headers.get(headerk);
          if (prevValue == null) {
            headers.put(headerk, header.substring(colonIndex + 1).trim());
          } else {
            // Repeated header names are merged into one comma-separated value; lookups use the
            // exact case the server sent.
            headers.put(headerk,
                prevValue + "," + header.substring(colonIndex + 1).trim());
          }
        }
      } // end header loop

      switch (statusCode) {
      // After 100 Continue, the next header is read on the same socket without resending, and
      // authentication is dropped.
      case 100:
        connect = false;
        write = false;
        authenticate = false;
        break;
      case 200:
      case 203:
        if (!tunnelling) {
          String tranferEncoding = (String) headers
              .get(HTTPTransport.TRANSFER_ENCODING);
          if (ENCODING_CHUNKED.equalsIgnoreCase(tranferEncoding)) {
            ins = new ChunkedHttpInputStream(ins);
          }
          // In tunnelling mode the socket is returned, and the bytes after the header are left for
          // the caller.
          result = ins;
        }

        return result;
      case 301:
      case 302:
      case 303:
      case 307:
        String location = (String) headers.get(HTTPTransport.LOCATION);
        if (location != null) {
          // A redirect builds a new URL and loops with connect and write still true, so a new
          // socket is opened to the unchanged connect target; the old socket is not closed here.
          parsedURL = new ParsedURL(location.trim());
          authenticate = false;
        } else {
          throw new java.net.UnknownHostException("Cannot find new Location!");
        }
        break;
      case 401:
      case 407:
        String challenge;
        if (statusCode == 401) {
          challenge = (String) headers.get(HTTPTransport.WWW_AUTHENTICATE);
        } else {
          challenge = (String) headers.get(HTTPTransport.PROXY_AUTHENTICATE);
        }
        AuthHeaderParser parser = new AuthHeaderParser(challenge);
        // Drains only what is already buffered before the challenge is raised as an exception.
        readRemaining(ins);
        throw new AuthRequiredException(parser);
      case 404:
        throw new java.io.FileNotFoundException("Resource not found: " + reason);
      default:
        throw new ProtocolException((new StringBuilder(
            "General Protocol Exception : ")).append(statusCode).append(' ')
            .append(reason).toString());
      }
    } // end while true
  }

  private final static void readRemaining(InputStream is) {
    // Skip whatever is already available; any error is ignored.
    try {
      int toSkip = is.available();
      // skip may return 0 while available stays positive, and this loop keeps spinning in that
      // case.
      while (toSkip > 0 && is.skip(toSkip) >= 0) {
        toSkip = is.available();
      }
    } catch (Exception skipped) {
    }
  }

  private static final String HTTP = "HTTP";
  private static final String LOCATION = "Location";
  private static final String TRANSFER_ENCODING = "Transfer-Encoding";
  private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
  private static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";
}
