/*
 * Response interceptor that turns a detected session expiry into a HandlerException carrying the
 * configured session URL. A 302 counts as expired when its cookies or Location header say so. A
 * 401 or 403 counts only when the expiry header is "true", and any other status passes.
 */
package com.pelvaro.mvpn.mitm2;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class SessionExpiredInterceptor implements HttpResponseInterceptor {
    private String sessionUrl;

    public SessionExpiredInterceptor(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    // Expired when an expired NSC_AAAC cookie arrives without a new NSC_TASS, or on a redirect to the login page.
    private boolean isRedirectExpired(HttpResponse response) {
        boolean expired = false;
        Header[] headers = response.getHeaders("set-cookie");
        if (headers != null && headers.length > 0) {
            boolean hasExpired = false;
            boolean hasNewSession = false;
            for (Header header : headers) {
                List<HttpCookie> cookies = HttpCookie.parse(header.getValue());
                if (cookies != null && cookies.size() > 0) {
                    for (HttpCookie cookie : cookies) {
                        // A NSC_TASS cookie stops both loops, after which only the Location check
                        // can mark expiry. Example: headers [NSC_AAAC expired] then [NSC_TASS] set
                        // both flags, so the cookies alone do not mean expired.
                        if ("NSC_TASS".equals(cookie.getName())) {
                            hasNewSession = true;
                            break;
                        } else if ("NSC_AAAC".equals(cookie.getName()) && cookie.hasExpired()) {
                            hasExpired = true;
                        }
                    }
                }
                if (hasNewSession) {
                    break;
                }
            }
            if (hasExpired && !hasNewSession) {
                expired = true;
            }
        }
        Header[] headers2 = response.getHeaders("Location");
        if (headers2 != null && headers2.length > 0) {
            for (Header header : headers2) {
                // The comparison ignores case but needs this exact relative path; an absolute URL
                // ending in it does not match.
                if ("/vpn/index.html".equalsIgnoreCase(header.getValue())) {
                    expired = true;
                }
            }
        }
        return expired;
    }

    private boolean isExpiredHeader(HttpResponse response) {
        Header hdr = response.getFirstHeader("X-Citrix-Session-Expired");
        // parseBoolean is true only for "true" in any case; a missing header or any other value
        // means not expired.
        if (hdr == null || !Boolean.parseBoolean(hdr.getValue())) {
            return false;
        }
        return true;
    }

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        int status = response.getStatusLine().getStatusCode();
        // A 302 is judged only by isRedirectExpired, and the header check applies only to 401 and
        // 403.
        if (status != 302) {
            if ((status == 401 || status == 403) && isExpiredHeader(response)) {
                throw new HandlerException(this.sessionUrl);
            }
        } else if (isRedirectExpired(response)) {
            throw new HandlerException(this.sessionUrl);
        }
    }
}
