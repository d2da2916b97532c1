package com.pelvaro.workspace.helper.common;

import okhttp3.CookieJar;

/**
 * Supplies the cookie jar of the helper's HTTP client when the client dependency gives none.
 */
public interface IWHCookieJarProvider {
    CookieJar getCookieJar();
}
