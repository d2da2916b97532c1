/*
 * An HTTP context that tells a listener whenever the user token attribute is set, before storing
 * it as usual. Other attributes are stored without notice, and a null listener turns the notice
 * off.
 */
package com.pelvaro.auth.impl;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;

public class HttpContextWithToken extends BasicHttpContext {

    private TokenListener listener;

    public HttpContextWithToken(TokenListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setAttribute(String attributeName, Object attribute) {
        if(ClientContext.USER_TOKEN.equals(attributeName) && (listener != null)){
            listener.onTokenSet(attribute);
        }
        super.setAttribute(attributeName, attribute);
    }

    public interface TokenListener{
        public void onTokenSet(Object token);
    }
}
