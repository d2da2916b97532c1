package com.pelvaro.auth.impl;

import citrix.auth.api.AuthService;
import citrix.auth.api.ClientCertRequest2;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.File;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

/*
 * AuthHandler that fetches the VPN configuration from a gateway.
 */
public class VpnConfigManager implements AuthHandler
{
    /**
     * Android context needed by the Vpn Service to store config etc.,
     */
    private Context context;

    /**
     * Stores the VPN capability and the location of the config file.
     */
    private AuthResult2 result;

    /**
     * The auth service which provides key managers, certificate callbacks and the user agent
     */
    private AuthService sessionStore;

    /**
     * The client type used for the client certificate request
     */
    private String clientType;

    /**
     * constructor
     *
     * @param vpnContext
     * @param authService
     * @param cType
     */
    public VpnConfigManager(Context vpnContext, AuthService authService, String cType)
    {
        context = vpnContext;
        sessionStore = authService;
        clientType = cType;
    }


    /**
     * Delete the vpn configuration files.
     *
     * @param context: Android context needed by the Vpn Service to store config etc.
     */
    public static void deleteVpnConfigFiles(Context context)
    {
        AuthUtils.logTrace("deleteVPNConfigFiles called.");
        if (context != null)
        {
            /*
             * Delete all files within the app's "vpn" directory
             */
            try
            {
                File ctxFiles = context.getDir("vpn", Context.MODE_PRIVATE);
                String[] deleteFiles = ctxFiles.list();
                if (deleteFiles != null)
                {
                    for (String fileName : deleteFiles)
                    {
                        FileUtils.deleteFile((new File(ctxFiles, fileName)).getAbsolutePath()); // delete the file
                    }
                }
            }
            catch (Exception e)
            {
                AuthUtils.logDebugFormatted("deleteVPNConfigFiles encountered exception: %s", e);
            }
        }
    }

    /**
     * Fetches the VPN configuration file from the gateway.
     *
     * @param url: url of the gateway host
     * @return location of the configuration file, or null after an SSL failure
     * @throws AuthManException
     */
    private String fetchVpnConfig(AMUrl url, String deviceType, String userName) throws AuthManException
    {
        // Create a key manager for the client certificate
        ClientCertRequest2 clientCertRequest = new ClientCertRequest2(clientType, false, url.getUrl(), null, null);
        KeyManager km = sessionStore.createKeyManager(clientCertRequest);
        // Trust manager using the certificate callback for the gateway host
        X509TrustManager tm = com.pelvaro.auth.impl.TrustManagerCreator.createTrustManager(sessionStore.getCertificateCallback(clientType), url.getHost(), url.getPort());
        // Provide the VPN Service some credentials
        CitrixVpnServiceWrapper.initializeKeyManagers(context, km, tm);
        String hash = null;
        try
        {
            hash = buildConfigHash(url, userName);
        }
        catch (Exception e)
        {
            throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig." + " Failed to create VPN file hash. ");
        }
        // Get the User Agent for VPN configuration retrieval
        String userAgent = null;
        try
        {
            userAgent = sessionStore.getUserAgent();
        }
        catch (Exception e)
        {
            throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig." + " Failed to get User Agent.");
        }
        String outConfigFileScp = null;
        try
        {
            outConfigFileScp = CitrixVpnServiceWrapper.fetchConfigurationFile(
                context,
                url.getHost(),
                String.valueOf(url.getPort()),
                url.getScheme(),
                deviceType,
                userAgent,
                hash
            );
        }
        catch (java.net.UnknownHostException e1)
        {
            e1.printStackTrace();
            throw AuthManException.systemError(e1, "During AgeeLogon.fetchVPNConfig");
        }
        catch (javax.net.ssl.SSLException sslException)
        {
            sslException.printStackTrace();
            AuthUtils.logDebug("fetchVPNConfig SSL Exception on trying to fetch vpn config file." + " Ignore VPN and continue with CVPN");
        }
        catch (java.io.IOException n)
        {
            n.printStackTrace();
            throw AuthManException.networkIOError(n, km != null, "During AgeeLogon.fetchVPNConfig");
        }
        catch (Exception e)
        {
            throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig: CitrixVpnServiceWrapper.getConfigurationFile");
        }
        return outConfigFileScp;
    }

    /**
     * Build a hash from the gateway host, a secret and the current time.
     *
     * @param amUrl
     *            the URL of the gateway
     * @param secret
     *            the secret the hash is based upon.
     * @return a hash.
     */
    public static String buildConfigHash(AMUrl amUrl, String secret) throws AuthManException
    {
        if (TextUtils.isEmpty(secret))
        {
            secret = "clientCertOnlyAuth";
        }
        String key = amUrl.getHost() + secret + System.currentTimeMillis();
        byte[] temp = key.getBytes();
        byte[] outKey;
        try
        {
            outKey = java.security.MessageDigest.getInstance("SHA-512").digest(temp);
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw AuthManException.systemError(e, "SHA-512 is not available");
        }
        return android.util.Base64.encodeToString(outKey, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
    }

    /**
     * @param vpnConfigLocation: location of the vpn configuration file if available.
     */
    private void parseVpnConfig(String vpnConfigLocation)
    {
        if (!TextUtils.isEmpty(vpnConfigLocation))
        {
            setVpnCapable(true);
            setConfigLocation(vpnConfigLocation);
            byte[] rawBytes = FileUtils.readFileBytes(vpnConfigLocation);
            // Pass the configuration bytes to the VPN service
            CitrixVpnServiceWrapper.fetchConfig(context, rawBytes, null);
            AuthUtils.logDebug("Failed to parse config, deleting config file");
            FileUtils.deleteFile(vpnConfigLocation);
            setConfigLocation(null);
        }
        else
        {
            AuthUtils.logDebug("vpn config file location is empty. Setting vpn capable to false");
            setVpnCapable(false);
        }
    }

    /**
     * Set if vpn is capable.
     *
     * @param value
     */
    private void setVpnCapable(boolean value)
    {
        result.success = value;
    }

    /**
     * Set the location of the vpn configuration file.
     *
     * @param value
     */
    private void setConfigLocation(String value)
    {
        result.message = value;
    }

    /**
     * Fetches the VPN configuration from the gateway.
     *
     * @param username: last used username.
     * @param password: last used password.
     * @return AuthResult2: VPN capability and configuration location if available.
     * @throws AuthManException
     */
    @Override
    public AuthResult2 authenticate(AMUrl url, String username, String password) throws AuthManException
    {
        result = new AuthResult2();
        if (null != context)
        {
            parseVpnConfig(fetchVpnConfig(url, username, password));
        }
        return result;
    }
}
