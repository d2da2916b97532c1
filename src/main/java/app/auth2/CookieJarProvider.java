/*
 * Supplies one process-wide cookie store: a single CookieManager set to accept all cookies,
 * wrapped once in an OkHttp JavaNetCookieJar, so OkHttp traffic and java.net code share the same
 * cookies through INSTANCE.
 */
package app.auth2;

import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;

import java.net.CookieManager;
import java.net.CookiePolicy;

import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;

public final class CookieJarProvider implements IHttpAMLCookieJarProvider {

    public static final CookieJarProvider INSTANCE = new CookieJarProvider();
    private static final CookieManager cookieManager = new CookieManager();
    private static final CookieJar cookieJar;

    public static final int STABILITY = 8;

    static {
        // Runs after cookieManager is assigned, because static initialisers execute in textual
        // order.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        cookieJar = new JavaNetCookieJar(cookieManager);
    }

    private CookieJarProvider() {
    }

    @Override
    public CookieJar getCookieJar() {
        return cookieJar;
    }

    @Override
    public CookieManager getCookieManager() {
        return cookieManager;
    }

}
