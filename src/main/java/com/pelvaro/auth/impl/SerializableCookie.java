package com.pelvaro.auth.impl;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A copy of a cookie that can be written with the persisted auth state.
 */
public class SerializableCookie extends BasicClientCookie {
    private static final long serialVersionUID = 1L;

    private SerializableCookie(Cookie cookie) {
        super(cookie.getName(), cookie.getValue());
        setComment(cookie.getComment());
        setDomain(cookie.getDomain());
        setExpiryDate(cookie.getExpiryDate());
        setPath(cookie.getPath());
        setSecure(cookie.isSecure());
        setVersion(cookie.getVersion());
    }

    /**
     * Copies each cookie of the list, in order.
     */
    public static SerializableCookie[] wrapCookies(List cookies) {
        SerializableCookie[] result = new SerializableCookie[cookies.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new SerializableCookie((Cookie) cookies.get(i));
        }
        return result;
    }
}
