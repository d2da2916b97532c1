/*
 * Response interceptor that, on a 403 or 504, looks for an NS-Error header equal to HEADER_NAME.
 * If found, it throws ClientCertException when the connection in the context is in AG mode and
 * mode switching is on. Other statuses are only logged.
 */
package com.pelvaro.mvpn.mitm2;

import app.cert.Logger2;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

public class SslErrorInterceptor implements HttpResponseInterceptor {
    private static final Object HEADER_NAME = "X-Citrix-SSL-Error";
    private static Logger2 log = Logger2.getInstance();
    private final int errorStatus = 504;

    private void checkSslError(HttpResponse response, HttpContext context) throws HttpException, IOException {
        Header sslError = response.getFirstHeader("NS-Error");
        // HEADER_NAME.equals compares string content, and a null header value gives false.
        if (sslError != null && HEADER_NAME.equals(sslError.getValue())) {
            Boolean modeSwitching = (Boolean) context.getAttribute("modeSwitching");
            ProxyConnection connection = (ProxyConnection) context.getAttribute("wrappedSocket");
            // Both context attributes must be present, or this line throws NullPointerException;
            // ConnectionFactory sets modeSwitching to false when it downgrades to direct.
            if (connection.isMode("AG") && modeSwitching.booleanValue()) {
                throw new ClientCertException();
            }
        }
    }

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        StatusLine statusLine = response.getStatusLine();
        int code = statusLine.getStatusCode();
        if (code == 403 || code == 504) {
            checkSslError(response, context);
        } else {
            log.debug("MVPN-MITM-ClientCertInt", "AG returned " + code);
        }
    }
}
