package http;

import com.pelvaro.mvpn.error.GatewayException;
import com.pelvaro.mvpn.interception.MitmLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestLine {
    private final static MitmLogger log = MitmLogger.getInstance();

    private String method;
    private String requestTarget;
    private String version;
    private String scheme;
    private String userInfo;
    private String host;
    private int port = -1;
    private String path = "/";
    private String query;
    private String fragment;
    private final List validMethods = new ArrayList<String>(Arrays.asList("CONNECT", "GET", "HEAD", "OPTIONS", "TRACE", "DELETE", "PATCH", "POST", "PUT"));

    public RequestLine(String requestLine) throws GatewayException
    {
        if(requestLine == null || requestLine.isEmpty())
            throw new GatewayException("Request line is empty or null.");

        int idx = requestLine.indexOf(" ");
        if(idx > -1)
        {
            // Request method:
            parseMethod(requestLine.substring(0, idx));

            int idx2 = requestLine.lastIndexOf("HTTP/");
            if(idx2 > -1)
            {
                // HTTP version:
                parseVersion(requestLine.substring(idx2));
                // Request target:
                parseRequestTarget(requestLine.substring(idx, idx2).trim());
            }
            else
            {
                log.error("MITMv2-RequestLine", "HTTP version not found in request line", requestLine);
                throw new GatewayException("HTTP version not found in request line.");
            }
        }
        else
        {
            log.error("MITMv2-RequestLine", "HTTP method not found in request line: ", requestLine);
            throw new GatewayException(  "HTTP method not found in request line.");
        }

        // Any additional rules are validated during parsing:
        dispatchTarget(method, requestTarget);
    }

    public static String decodeUri(String input) {
        if (input != null && !input.isEmpty()) {
            while(input.contains("%")) {
                try {
                    input = URLDecoder.decode(input, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    if (e instanceof UnsupportedEncodingException) {
                        log.error("MITMv2-RequestLine", "Failed to decoded URI segment: '", input + "'. Exception msg: " + e.getMessage());
                    }
                    else {
                        try {
                            Charset utf8 = StandardCharsets.UTF_8;
                            input = URLEncoder.encode(input, utf8.name());
                            input = URLDecoder.decode(input, utf8.name());
                            break;
                        } catch (UnsupportedEncodingException ex1) {
                            log.error("MITMv2-RequestLine", "Failed to decoded URI segment: '", input + "'. Exception msg: " + e.getMessage());
                        }
                    }
                }
            }
        }
        return input;
    }

    private void dispatchTarget(String method, String requestTarget) throws GatewayException {
        if ("CONNECT".equals(method)) {
            this.parseAuthority(requestTarget);
        } else if ("OPTIONS".equals(method)) {
            this.parseAsteriskOrAbsolute(requestTarget);
        } else if (this.getScheme(requestTarget) != null) {
            this.parseAbsoluteUri(requestTarget);
        } else {
            this.parsePath(requestTarget);
        }
    }

    private String getScheme(String uri) {
        if (!uri.startsWith("/")) {
            if (uri.startsWith(":")) {
                return ":";
            }
            if (!uri.startsWith("http") && !uri.startsWith("https")) {
                return null;
            } else {
                int idx = uri.indexOf("://");
                if (idx > -1) {
                    idx += 3;
                    return uri.substring(0, idx);
                } else {
                    if ((idx = uri.indexOf(":")) > -1) {
                        idx += 1;
                        return uri.substring(0, idx);
                    } else {
                        return null;
                    }
                }
            }
        } else {
            return null;
        }
    }

    private void parsePath(String uri) throws GatewayException {
        if (uri != null && uri.startsWith("/")) {
            if (uri.length() == 1 && uri.equals("/")) {
                this.path = uri;
            } else {
                int idx = uri.indexOf("#");
                if (idx > -1) {
                    this.fragment = decodeUri(uri.substring(idx + 1));
                    if (idx > 0) {
                        uri = uri.substring(0, idx);
                    }
                }
                idx = uri.indexOf("?");
                if (idx > -1) {
                    this.query = decodeUri(uri.substring(idx + 1));
                    if (idx > 0) {
                        uri = uri.substring(0, idx);
                    }
                }
                this.path = decodeUri(uri);
            }
        } else {
            log.error("MITMv2-RequestLine", "Invalid absolutePath: ", uri);
            throw new GatewayException("Invalid absolutePath.");
        }
    }

    private void parseAbsoluteUri(String uri) throws GatewayException {
        if (uri == null) {
            log.error("MITMv2-RequestLine", "Invalid absoluteURI in request target: ", uri);
            throw new GatewayException("Invalid AbsoluteURI in request target.");
        } else {
            this.setScheme(this.getScheme(uri));
            if(this.scheme == null)
            {
                throw new GatewayException("Scheme expected in Absolute URI.");
            }
            else
            {
                uri = uri.substring(this.scheme.length());
                String authority;
                int idx = uri.indexOf("/");
                if (idx > -1) {
                    this.parsePath(uri.substring(idx));
                    if (idx == 0)
                        return;

                    authority = uri.substring(0, idx);
                } else {
                    authority = uri;
                }

                int idx2 = authority.indexOf("@");
                if (idx2 > -1)
                {
                    this.userInfo = authority.substring(0, idx2 + 1);
                    if (authority.length() > idx2)
                        authority = authority.substring(idx2 + 1);
                }

                idx2 = authority.indexOf(":");
                if (idx2 > -1) {
                    this.parsePort(authority, idx2);
                    authority = authority.substring(0, idx2);
                }

                this.host = authority;
            }
        }
    }

    private void parseAsteriskOrAbsolute(String uri) throws GatewayException {
        if (!this.requestTarget.equals("*")) {
            this.parseAbsoluteUri(uri);
        } else {
            this.path = uri;
            log.debug("MITMv2-RequestLine", "Processed asterisk form.", null);
        }
    }

    private void parseAuthority(String uri) throws GatewayException {
        if (uri == null) {
            log.error("MITMv2-RequestLine", "Invalid AbsoluteURI in request target: ", uri);
            throw new GatewayException("Invalid AbsoluteURI in request target");
        } else {
            if (this.getScheme(uri) != null) {
                throw new GatewayException("Scheme not expected in authority request URI.");
            } else {
                String authority;
                int idx = uri.indexOf("/");
                if (idx > -1) {
                    this.parsePath(uri.substring(idx));
                    if (idx == 0) {
                        return;
                    }
                    authority = uri.substring(0, idx);
                } else {
                    authority = uri;
                }

                int idx2 = authority.indexOf("@");
                if (idx2 > -1) {
                    throw new GatewayException("User info not expected in authority request URI.");
                } else {
                    idx2 = authority.indexOf(":");
                    if (idx2 > -1) {
                        this.parsePort(authority, idx2);
                        authority = authority.substring(0, idx2);
                    }

                    this.host = authority;
                }
            }
        }
    }

    private void parseVersion(String version) throws GatewayException {
        if (version == null || !version.startsWith("HTTP/")) {
            throw new GatewayException("Invalid HTTP version: " + version);
        } else {
            this.version = version;
        }
    }

    private void parseMethod(String method) throws GatewayException {
        if (method != null && !method.isEmpty() && this.isValidMethod(method)) {
            this.method = method.toUpperCase();
        } else {
            log.error("MITMv2-RequestLine", "Request method is not supported or is not valid: ", method);
            throw new GatewayException("Request method is not supported or is not valid.");
        }
    }

    private void parseRequestTarget(String requestTarget) throws GatewayException {
        if (requestTarget != null && !requestTarget.isEmpty()) {
            this.requestTarget = requestTarget;
        } else {
            throw new GatewayException("Request-URI is null or empty.");
        }
    }

    public String getFragment() {
        return fragment;
    }

    public void parsePort(String uri, int idx) {
        int length = uri.length();
        if (length > (idx + 1)) {
            try {
                port = Integer.parseInt(uri.substring(idx + 1));
                if (port > 65535 || port < 0) {
                    port = -1;
                }
            } catch (NumberFormatException e) {
                log.debug("MITMv2-RequestLine", "Ignoring invalid port.", null);
            }
        }
    }

    public String getHost() {
        return this.host;
    }

    public String getMethod() {
        return method;
    }

    public boolean isValidMethod(String candidate)
    {
        if(candidate==null)
            return false;
        return validMethods.contains(candidate.toUpperCase());
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return this.port;
    }

    public String getQuery() {
        return query;
    }

    public String toString() {
        return method + " " + requestTarget + " " + version;
    }

    public String getUserInfo() {
        return this.userInfo;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
