package app.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.mvpn.exception.ClientConfigurationException;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import app.mam.AppLogger;
import app.mitm.SslExceptionUtils;

public abstract class ProxyConnections
{
    private static Proxy createProxy(Context context) throws ClientConfigurationException
    {
        int proxyHTTPSPort = SslExceptionUtils.getProxyPort(context);
        // A port of -1 is treated as unset and rejected instead of building a proxy address.
        if (proxyHTTPSPort != -1)
        {
            InetSocketAddress proxyAddress = new InetSocketAddress("127.0.0.1", proxyHTTPSPort);
            return new Proxy(Proxy.Type.HTTP, proxyAddress);
        }
        else
        {
            throw new ClientConfigurationException("Invalid proxy port: " + proxyHTTPSPort);
        }
    }

    public static URLConnection openConnection(URL url, Context context) throws ClientConfigurationException
    {
        AppLogger.logger.debug5("Setting URLConnection proxy.");

        try
        {
            // Opening does not connect yet, so headers and the socket factory can still be set
            // afterwards.
            URLConnection con = url.openConnection(createProxy(context));

            if (con instanceof HttpsURLConnection)
            {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and a null SecureRandom leave those to the defaults; the trust
                // managers come from the tunnel helper.
                sslContext.init(null, MicroVPNTunnelHelper.x(context), null);
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                ((HttpsURLConnection) con).setSSLSocketFactory(socketFactory);
                ((HttpsURLConnection) con).setHostnameVerifier(AppLogger.hostnameVerifier);
            }

            // Example: proxy id abc yields Basic plus the base64 of abc:abc; with no id the header
            // is set to an empty string.
            con.setRequestProperty("Proxy-Authorization", createProxyAuthorization(context));

            String str = "URLConnection opening Connection to " + url.getHost();
            AppLogger.logger.debug1(str);

            return con;
        }
        catch (IOException | NoSuchAlgorithmException | KeyManagementException e)
        {
            throw new ClientConfigurationException("Unable to create URLConnection: ", e);
        }
    }

    private static String createProxyAuthorization(Context context)
    {
        final String proxy_id = SslExceptionUtils.getProxyId(context);
        String auth = "";

        if (!TextUtils.isEmpty(proxy_id))
        {
            auth = Base64.encodeToString((proxy_id + ":" + proxy_id).getBytes(), Base64.DEFAULT);
            auth = "Basic " + auth;
        }

        return auth;
    }
}
