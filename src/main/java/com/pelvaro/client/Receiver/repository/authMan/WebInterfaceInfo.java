package com.pelvaro.client.Receiver.repository.authMan;

import java.net.URL;

/**
 * What probing a Web Interface server found: the server's URL, or the URL it permanently moved to.
 */
public class WebInterfaceInfo {

    public enum ResponseType {
        FOUND,
        URL_MOVED_PERM
    }

    private final URL url;
    private final ResponseType responseType;

    public WebInterfaceInfo(URL url, ResponseType responseType) {
        this.url = url;
        this.responseType = responseType;
    }

    public URL getUrl() {
        return url;
    }

    public ResponseType getResponseType() {
        return responseType;
    }
}
