/*
 * Detects a Web Interface server by running a prepared GET and reading the status code and the
 * Location header. A 200 reports the server as found at the requested URL. A 301 returns the new
 * location as a permanent move. A 302 counts as found only when it points to one of two silent
 * detection pages. Every other outcome is a protocol error wrapped in AMException.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import http.client.CustomHttpGet;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.HttpUtils;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.WebInterfaceInfo;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import app.auth2.AuthManAdapter;

public class WebInterfaceApi {
    /**
     * Reports the server as found at the requested URL itself. The cast requires the given
     * CustomHttpGet to be an HttpGet.
     */
    private WebInterfaceInfo buildInfoFromRequest(CustomHttpGet httpGet) {
        URL url = UrlUtil.toUrl(((HttpGet) httpGet).getURI().toString());
        return new WebInterfaceInfo(url, WebInterfaceInfo.ResponseType.FOUND);
    }

    public WebInterfaceInfo detectWIServer(AuthManAdapter adapter, AMParams.AMAuthFlags flags, CustomHttpGet httpGet) throws AMException {
        HttpResponse res = AMUtils.createAndExecuteRequest(adapter, flags, httpGet, 
            ErrorType.ERROR_WI_CREATE_REQUEST_AUTHMAN_EXCEPTION, 
            ErrorType.ERROR_WI_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);
        int status = res.getStatusLine().getStatusCode();
        try {
            if (status != 200) {
                try {
                    // A permanent move returns the Location URL with URL_MOVED_PERM rather than
                    // the request URL. A 301 without that header is a protocol error.
                    if (status == 301) {
                        Header firstLocation = res.getFirstHeader("Location");
                        if (firstLocation != null) {
                            URL url = UrlUtil.toUrl(firstLocation.getValue());
                            return new WebInterfaceInfo(url, WebInterfaceInfo.ResponseType
                                    .URL_MOVED_PERM);
                        } else {
                            AMUtils.throwProtocolError("No location header for redirection perm", status);
                        }
                    }
                    // A temporary redirect counts as detection only when Location exactly equals
                    // one of the two relative paths, compared without regard to case. Any other
                    // target, including an absolute URL to the same page, is a protocol error.
                    if (status == 302) {
                        Header firstLocation = res.getFirstHeader("Location");
                        if (firstLocation != null) {
                            String locationURL = firstLocation.getValue();
                            // A redirect to the silent detection page identifies a Web Interface server
                            if (locationURL.equalsIgnoreCase("/Citrix/XenApp/auth/silentDetection.aspx") || locationURL
                                    .equalsIgnoreCase("/Citrix/DesktopWeb/auth/silentDetection.aspx")) {
                                return buildInfoFromRequest(httpGet);
                            } else {
                                AMUtils.throwProtocolError("redirect URL is not for WI Server:" + locationURL, status);
                            }
                        } else {
                            AMUtils.throwProtocolError("No location header for redirection temp", status);
                        }
                    }
                } catch (AuthManException protocolE) {
                    AppLogger.info("WebInterfaceApi", AppLogger.stackTraceOf(protocolE));
                    throw new AMException(ErrorType.ERROR_WI_RESPONSE_PROTOCOL_ERROR, protocolE);
                }
                // Other non-200 statuses, such as 404, reach this call outside the inner try, so
                // they surface as ERROR_WI_RESPONSE_UNEXPECTED.
                AMUtils.throwProtocolError("Unexpected Status", status);
            }
            return buildInfoFromRequest(httpGet);
        } catch (AuthManException authE) {
            AppLogger.info("WebInterfaceApi", AppLogger.stackTraceOf(authE));
            throw new AMException(ErrorType.ERROR_WI_RESPONSE_UNEXPECTED, authE);
        } finally {
            // Runs on every return and throw, so the body is consumed even though the result comes
            // only from the status and headers.
            HttpUtils.consumeEntity(res);
        }
    }
}
