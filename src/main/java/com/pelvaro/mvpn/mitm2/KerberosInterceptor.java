/*
 * Response interceptor for 401 replies. When PkHelper finds a challenge blob, it builds a reply
 * with PkHelper and adds it to the response as a CustomPKOpChallengeResponse header. Without a
 * blob, a plain Negotiate challenge on a direct connection that still allows mode switching raises
 * KerberosAuthException so the caller can react. Every other response passes through unchanged.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.text.TextUtils;

import app.cert.Logger2;
import app.cert.PkHelper;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

public class KerberosInterceptor implements HttpResponseInterceptor {
    private static Logger2 log = Logger2.getInstance();
    private Context context;

    public KerberosInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public void process(HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() == 401) {
            log.debug("MVPN-MITM-KerberosInt", "Got 401 response, start PK processing");
            String blob = PkHelper.extractBlob(response);
            if (TextUtils.isEmpty(blob)) {
                // Without a PK challenge, a Negotiate on a direct connection falls back to the gateway
                Header[] wwwAuthenticate = response.getHeaders("www-authenticate");
                // Only a header whose value is exactly "Negotiate" matches, so values carrying a
                // token or using a different case do not. The method stops at the first match
                // whether or not it throws.
                for (Header header : wwwAuthenticate) {
                    if (header.getValue().equals("Negotiate")) {
                        Boolean modeSwitching = (Boolean) httpContext.getAttribute("modeSwitching");
                        ProxyConnection proxyConnection = (ProxyConnection) httpContext.getAttribute("wrappedSocket");
                        // modeSwitching is unboxed here, so the context must hold it;
                        // ConnectionFactory sets it to false when it downgrades AG to direct.
                        if (proxyConnection.isMode("direct") && modeSwitching) {
                            // The body is read to its end before throwing, so the rest of this
                            // response is not left unread on the connection.
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                entity.consumeContent();
                            }
                            log.debug("MVPN-MITM-KerberosInt", "Fallback to securebrowse");
                            throw new KerberosAuthException();
                        }
                        return;
                    }
                }
                return;
            }
            // An empty reply leaves the response unchanged apart from the log line.
            String respBlob = PkHelper.buildChallengeResponse(blob, httpContext, this.context);
            if (TextUtils.isEmpty(respBlob)) {
                log.debug("MVPN-MITM-KerberosInt", "Respose blob is empty or null");
            } else {
                response.addHeader("CustomPKOpChallengeResponse", respBlob);
            }
        }
    }
}
