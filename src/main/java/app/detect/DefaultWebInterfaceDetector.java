/*
 * Web-interface detector variant whose fallback probe URL comes from UrlUtil.getXenAppLoginUrl
 * applied to the request URL.
 */
package app.detect;

import app.params2.ConnectionRequest;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URL;

public class DefaultWebInterfaceDetector extends WebInterfaceDetector {
    @Override
    protected URL getDefaultUrl() {
        return UrlUtil.getXenAppLoginUrl(((ConnectionRequest) getRequest()).getUrl());
    }
}
