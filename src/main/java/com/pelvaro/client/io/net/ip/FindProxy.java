/*
 * Builds the layered ProxyChain used to reach an ICA host from a ConnectionConfig. getProxyChain
 * first decides which address the bypass list is checked against: the SSL proxy when SSL is on,
 * resolved to an IP unless FQDN use is set. Unless that address is bypassed or no proxy is
 * configured, it adds the system Wi-Fi HTTP proxy and then the configured proxy layer. With SSL it
 * then adds an SSL layer followed by either the CGP layer or an SSL-enabled SOCKSv5 layer; without
 * SSL it adds only the CGP layer. Layers are appended in that order to the chain passed in, and
 * that same chain is returned.
 */
package com.pelvaro.client.io.net.ip;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.Util;
import com.pelvaro.client.io.net.ip.proxy.HTTPProxy;
import com.pelvaro.client.io.net.ip.proxy.Proxy;
import com.pelvaro.client.io.net.ip.proxy.SOCKSv4Proxy;
import com.pelvaro.client.io.net.ip.proxy.SOCKSv5Proxy;
import com.pelvaro.client.io.net.ip.proxy.SSLProxy;
import com.pelvaro.client.util.CtxSupplier;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public final class FindProxy
{

    private FindProxy()
    {
        // Prevent instantiation
    }

    /**
     * Returns an HTTP proxy for the device's system proxy setting, or null when no proxy host is
     * set.
     */
    private static HTTPProxy getWifiProxy()
    {

        HTTPProxy httpProxy = null;

        String proxyHost;
        int port = -1;

        // On API 14 and later the system proxy comes from JVM system properties. Earlier releases
        // need android.net.Proxy with a Context, and with no current activity no proxy is
        // reported.
        final boolean IS_ICS_OR_LATER = (Build.VERSION.SDK_INT >= 14); // Build.VERSION_CODES.ICE_CREAM_SANDWICH = 14

        if (IS_ICS_OR_LATER)
        {
            proxyHost = System.getProperty("http.proxyHost");
            String strPort = System.getProperty("http.proxyPort");
            if (strPort == null)
                strPort = "-1";

            port = Integer.parseInt(strPort);
        }

        // Let's see if we should use the deprecated method.
        else
        {
            Context AppContext = ActivitiesManager.getInstance().getCurrentActivity();

            if (AppContext != null)
            {
                proxyHost = android.net.Proxy.getHost(AppContext);
                port = android.net.Proxy.getPort(AppContext);
            }
            else
            {
                proxyHost = null;
            }
        }

        if (!Util.isEmpty(proxyHost))
        {
            Log.v("FindProxy", "WifiProxy detected ProxyHost: " + proxyHost + " ProxyPort:" + port);

            // A host with no port set falls back to 8080. For example, http.proxyHost set and
            // http.proxyPort unset gives "-1", which becomes 8080.
            if (port == -1)
            {
                Log.w("FindProxy", "WifiProxy Port not set. Setting default HTTP Proxy Port 8080");
                port = 8080;
            }
            // The Wi-Fi proxy has no authenticator or credentials, and both of its extra flags are
            // false.
            httpProxy = new HTTPProxy(new HostPort(proxyHost, port), null, null, null, false, false);
        }
        return httpProxy;
    }

    static ProxyChain getProxyChain(ConnectionConfig cc, String host, int port,
                                           final ConnectionStartupListener csl, ProxyChain pc, final CtxSupplier<Proxy> cgpProxySupplier)
    {

        // One Authenticator is shared by every layer built in this call.
        final Authenticator authenticator = new Authenticator();

        // If SSL is enabled, the bypass check is made against the SSL proxy
        // rather than the host itself
        String host1 = host;
        int port1 = port;
        if (cc.isSSLEnabled())
        {
            final SSLConfig sslc = cc.getSSLConfig();
            // For SSL, if the SSL Proxy Host is set to "*" use the passed in value
            if (sslc.getProxyHost().equals("*"))
            {
                sslc.setProxyHost(host);
            }
            host1 = sslc.getProxyHost();
            port1 = sslc.getProxyPort();
        }

        // Resolves the name to an IP string so the bypass check matches address entries. If lookup
        // fails (UnknownHostException is an IOException), the name is checked as given.
        if (!cc.shouldProxyUseFQDN())
        {
            try
            {
                InetAddress finalProxyAddress = InetAddress.getByName(host1);
                String targetIP = finalProxyAddress.getHostAddress();
                host1 = targetIP;
            }
            catch (IOException e)
            {
                // Keep the unresolved name
            }
        }

        final BypassProxyHosts bypass = cc.getExceptions();

        int cc_proxyType = cc.getProxyType();
        // Looked up before the bypass test, but added only when a proxy is actually used.
        HTTPProxy wifiProxy = getWifiProxy();

        // Check the existing bypass list
        if (cc_proxyType == ConnectionConfig.PROXYTYPE_NONE || bypass != null && bypass.checkBypassList(host1 + ":" + port1))
        {
            // No Proxy to use
            if (cc_proxyType != ConnectionConfig.PROXYTYPE_NONE)
            {
                if (ProxyDebug.doProxyDebug())
                {
                    System.out.println(host1 + ":" + port1 + " is in proxy bypass list, not adding proxy");
                }
            }
        }
        else
        { // Proxy check

            if (wifiProxy != null)
            {
                // The Wi-Fi proxy goes in first, ahead of the configured proxy.
                pc.addLayer(wifiProxy);
            }
            if (cc.getProxyType() == ConnectionConfig.PROXYTYPE_SCRIPT)
            {
                runDetectionScript(pc, cc, host1, port1, authenticator);
            }
            else
            {
                // The old-style SOCKS types were already reduced to these values by
                // ConnectionConfig. PROXYTYPE_AUTODEVICE has no case, so it adds nothing beyond
                // the Wi-Fi proxy.
                switch (cc_proxyType)
                {
                    case ConnectionConfig.PROXYTYPE_SOCKS_V4:
                        pc.addLayer(new SOCKSv4Proxy(cc.getProxyHostPort()));
                        break;
                    case ConnectionConfig.PROXYTYPE_SOCKS_V5:
                        pc.addLayer(new SOCKSv5Proxy(cc.getProxyHostPort(), authenticator, cc.getProxyUsername(), cc.getProxyPassword()));
                        break;
                    case ConnectionConfig.PROXYTYPE_HTTP:
                        pc.addLayer(new HTTPProxy(cc.getProxyHostPort(), authenticator, cc.getProxyUsername(), cc.getProxyPassword(), cc
                                .enableNTLMonWindows98(), cc.shouldProxyUseFQDN()));
                        break;
                    case ConnectionConfig.PROXYTYPE_SOCKS_DETECT:
                        // "Socks" with no version passes a SOCKSv5 and a SOCKSv4 proxy for the
                        // same host in one addLayer call, the v5 proxy first.
                        pc.addLayer(new SOCKSv5Proxy(cc.getProxyHostPort(), authenticator, cc.getProxyUsername(), cc.getProxyPassword()),
                                new SOCKSv4Proxy(cc.getProxyHostPort()));
                        break;
                }
            }
        }

        if (cc.isSSLEnabled())
        {
            Log.w("FindProxy", "[===> Trying to load fullsslsdk.so!");
            // The native library is loaded before the helper is called through reflection. A
            // missing helper class is skipped silently, while any other reflection failure is
            // logged and the chain is still built.
            System.loadLibrary("fullsslsdk");
            try
            {
                @SuppressWarnings("rawtypes")
                final Class c = Class.forName("com.pelvaro.client.io.net.ip.FindProxySmartcardHelper");
                if (c != null)
                {
                    Method m = c.getDeclaredMethod("setupBAIFunctiontablepointer");
                    m.invoke(null);
                }
            }
            // Catch the different exceptions separately
            catch (ClassNotFoundException e)
            {
                // The helper class is optional
            }
            catch (NoSuchMethodException e)
            {
                Log.e("FindProxy", Log.getStackTraceString(e));
            }
            catch (IllegalAccessException e)
            {
                Log.e("FindProxy", Log.getStackTraceString(e));
            }
            catch (IllegalArgumentException e)
            {
                Log.e("FindProxy", Log.getStackTraceString(e));
            }
            catch (InvocationTargetException e)
            {
                Log.e("FindProxy", Log.getStackTraceString(e));
            }

            final SSLConfig ssl = cc.getSSLConfig();
            // Set the SSL Server common name to the host
            ssl.conditionalSetCommonName(host);
            final SSLProxy sslproxy = new SSLProxy(ssl, host, csl);
            // The SSL layer sits after any proxy layers, so the TLS session runs through them.
            pc.addLayer(sslproxy);

            // Add proxy for CGP if needed
            if (cgpProxySupplier != null)
            {
                // With SSL, the CGP layer comes straight after the SSL layer and its result is
                // added without a null check. When there is no CGP supplier, a SOCKSv5 layer does
                // that job instead.
                pc.addLayer(cgpProxySupplier.get());
            }
            else
            {
                // Without CGP, an SSL-enabled SOCKS layer follows the SSL layer
                if (ssl.getFinalHostPort() == null)
                {
                    // Falls back to the configured proxy host and port when SSLConfig has no final
                    // destination.
                    ssl.setFinalHostPort(cc.getProxyHostPort());
                }
                // This SOCKSv5 layer uses empty credentials and has SSL enabled.
                final SOCKSv5Proxy s5proxy = new SOCKSv5Proxy(ssl.getFinalHostPort(), authenticator, "", "");
                s5proxy.setSSLEnabled(true);
                pc.addLayer(s5proxy);
            }
        }
        else if (cgpProxySupplier != null)
        {
            // Add cgp proxy without ssl
            final Proxy cgpProxy = cgpProxySupplier.get();
            if (cgpProxy != null)
            {
                // Without SSL, the CGP layer is added only when the supplier returns one, using
                // the two-argument form of addLayer with a null second argument.
                pc.addLayer(cgpProxy, null);
            }
        }

        return pc;
    }

    /**
     * Proxy auto-config scripts are not evaluated; no layers are added.
     *
     * @param pc           The {@link ProxyChain} to append layers to
     * @param cc           The {@link ConnectionConfig} itself, for the user/pass
     * @param host         The host name the ICA will contact
     * @param port         The port the ICA will contact
     * @param authenticator The authenticator for credentials
     */
    private static void runDetectionScript(ProxyChain pc, ConnectionConfig cc, String host, int port, Authenticator authenticator)
    {
    }
}
