/*
 * Response interceptor that, on a 200 status, calls PkHelper.importCertificate with the HTTP
 * context, but only when an earlier step stored the string "true" under the PKCS_CERT_IMPORTED
 * context attribute.
 */
package com.pelvaro.mvpn.mitm2;

import android.text.TextUtils;

import app.cert.PkHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

public class CertImportInterceptor implements HttpResponseInterceptor {
    @Override
    public void process(HttpResponse response, HttpContext context) {
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() == 200) {
            // The cast assumes the attribute, if set, is a String; a value of any other type would
            // throw ClassCastException here.
            String value = (String) context.getAttribute("PKCS_CERT_IMPORTED");
            if (!TextUtils.isEmpty(value) && "true".equals(value)) {
                PkHelper.importCertificate(context);
            }
        }
    }
}
