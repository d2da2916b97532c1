package com.pelvaro.auth.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * Fetches a gateway's VPN configuration file and records in a VpnInfo whether the gateway is VPN
 * capable and where the parsed-OK file lives.
 */
public class VpnSupportImpl implements VpnSupport {

	/**
	 * Dependencies of the auth man client
	 */
	private AMClientDependencies m_clientDependencies;
	
	/**
	 * Application context to discover VPN setting
	 */
	private Context m_androidContext;
	
	/**
	 * StoreId used for authman 
	 */
	private String m_storeId;
	
	/**
	 * VPN config when fetched from gateway
	 */
	private VpnSupport.VpnInfo m_vpnInfo;
	
	private static final String VPN_FOLDER = "vpn";
	
	public VpnSupportImpl(Context androidContext, AMClientDependencies clientDependencies, String storeId) {
		m_androidContext = androidContext;
		m_clientDependencies = clientDependencies;
		m_storeId = storeId;
	}
	
	/**
	 * Fetch VPN config from gateway
	 */
	@Override
	public VpnInfo getVpnInfo(AMUrl gatewayUrl, String sessionCookie, String username) throws AuthManException {
		// A fresh VpnInfo per call, so a failed or skipped fetch never leaves values from an
		// earlier gateway behind; with no context it stays at its defaults.
		m_vpnInfo = new VpnInfo();
		if (m_androidContext != null) {
			String vpnConfigFileLocation = fetchVPNConfig(gatewayUrl, sessionCookie, username);
			// Record vpn config file here since we need to check if the file is parsable
			recordVPNConfigFileLocation(vpnConfigFileLocation);
		}
		return m_vpnInfo;
	}

	private String fetchVPNConfig(AMUrl gatewayUrl, String sessionCookie, String username) throws AuthManException {
		// TODO: Is it correct to replace username "" with "clientCertOnlyAuth"? What is the right thing to do?

		// Get key manager and trust manager in order to pass to VPN service. The key manager
		// is needed at TLS handshake corresponding to this getConfigurationFile() call.
        KeyManagerRequestParams kmParams = new KeyManagerRequestParams(m_storeId, 
        		false, gatewayUrl.toURL(), null, null);
		// Key and trust managers must be handed to the VPN service before getConfigurationFile,
		// because its TLS handshake uses them.
		KeyManager keyManager = m_clientDependencies.getKeyManager(kmParams);
		ServerCertValidator serverCertValidator = m_clientDependencies.getServerCertValidator(m_storeId);
		TrustManager trustManager = HttpObjectBuilder.createTrustManager(serverCertValidator, gatewayUrl.getHostName(), gatewayUrl.getPort());
		CitrixVpnServiceWrapper.initializeKeyManagerAndTrustManager(m_androidContext, keyManager, trustManager);
		
		
		String vpnConfigFileLocation = null;
		String localFileIdentifier = null;
		
		try {
			// The identifier includes the current time, so each fetch names a new local file
			// rather than overwriting an earlier one.
			localFileIdentifier = getVpnFileIdentifierHash(gatewayUrl, username);
		} catch (Exception ex) {
			throw AuthManException.systemError(ex, "During AgeeLogon.fetchVPNConfig. Failed to create VPN file hash. ");
		}

		String userAgentHeaderValue = null;
		try {
			userAgentHeaderValue = m_clientDependencies.getUserAgentHeaderValue(); 
		} catch (Exception e) {
			throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig. Failed to get User Agent.");
		}

	    try {
			return CitrixVpnServiceWrapper.getConfigurationFile(m_androidContext, gatewayUrl.getHostName(), String.valueOf(gatewayUrl.getPort()), gatewayUrl.getScheme(), sessionCookie, userAgentHeaderValue, localFileIdentifier);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig");
		} catch (SSLException e) {
			e.printStackTrace();
			// Do not throw an exception. Instead, continue with no vpn config.
			Utils.amWarn("fetchVPNConfig SSL Exception on trying to fetch vpn config file. Ignore VPN and continue with CVPN");
		}
		catch (IOException e) {
			e.printStackTrace();
			// Any other IOException is reported as a network error, noting whether a client key
			// manager was in play.
			throw AuthManException.networkIOError(e, keyManager != null, "During AgeeLogon.fetchVPNConfig");
		}
		catch(Exception e){
			throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig: CitrixVpnServiceWrapper.getConfigurationFile");
		}
        // Reached only after an SSLException; always null here.
        return vpnConfigFileLocation;
        
	}
	
	/**
	 * Marks the gateway VPN capable whenever a location came back, even if the file then fails to
	 * parse; in that case only the location is cleared and the file deleted.
	 */
	private void recordVPNConfigFileLocation(String vpnConfigFileLocation) {
		
		if (!TextUtils.isEmpty(vpnConfigFileLocation)){
			setVpnCapable(true);
			setVpnConfigFileLocation(vpnConfigFileLocation);
			
			// Check if the vpn file is legit
			byte[] config = FileUtils.getFileBytes(vpnConfigFileLocation);
			// A null result means the bytes are not a usable VPN configuration.
			IVPNConfiguration configCmd = CitrixVpnServiceWrapper.getConfig(m_androidContext, config, null);
			if(configCmd == null) {
				Utils.amWarn("Failed to parse config, deleting config file");
				FileUtils.delete(vpnConfigFileLocation);
				setVpnConfigFileLocation(null);
			}
		}
		else {
			Utils.amWarn("vpn config file location is empty. Setting vpn capable to false");
			setVpnCapable(false);
		}
	}
	
    /**
     * Set whether VPN is configured/supported by the gateway in question.
     * @param vpnCapable
     */
    private void setVpnCapable(boolean vpnCapable)
    {
        m_vpnInfo.m_vpnCapable = vpnCapable;
    }
    
    /**
     * Set the path to the config file (as saved by the VPN plugin) storing the gateway's VPN settings.
     * @param vpnConfigFileLocation
     */
    private void setVpnConfigFileLocation(String vpnConfigFileLocation)
    {
        m_vpnInfo.m_vpnConfigFileLocation = vpnConfigFileLocation;
    }
    
	/**
	 * Best effort: every file in the private "vpn" directory is deleted, and any exception is only
	 * logged so callers never see a failure.
	 */
	public static void deleteVPNConfigFiles(Context applicationContext) {
		Utils.amLog("deleteVPNConfigFiles called.");
		if (applicationContext != null) {
			try {
				File vpnDir = applicationContext.getDir(VPN_FOLDER, Context.MODE_PRIVATE);
				String[] list = vpnDir.list();
				// File.list() returns null if the directory cannot be read.
				if(list != null) {
					for (String fileName : list) {
						FileUtils.delete(new File(vpnDir, fileName).getAbsolutePath());
					}
				}
			} catch (Exception ex) {
				Utils.amLog("deleteVPNConfigFiles encountered exception: %s", ex);
			}
		}
	}

	/**
	 * Builds an opaque, file-name-safe identifier from host, user name and time so the file name
	 * does not reveal them.
	 */
	private String getVpnFileIdentifierHash(AMUrl url, String username) throws Exception {
		if (TextUtils.isEmpty(username)) {
			// An empty user name, as in client-certificate-only logon, is replaced so the
			// identifier still varies per host.
			username = "clientCertOnlyAuth";
		}
        String localFileIdentifier = url.getHostName() + username + System.currentTimeMillis();
        // now hash that string to make it opaque, so the file name does not reveal the
        // gateway address or user name. We XOR bytes across the data array to cause all
        // the data to affect the result, then Base64 encode it.
        byte[] localFileIdentifierBytes = localFileIdentifier.getBytes();
        // Input bytes are folded into 64 slots by XOR; byte 65 of the input lands back in slot 0.
        byte[] theHash = new byte[64]; // 64 bytes allows multiple options below
        for (int c = 0, index = 0; c < localFileIdentifierBytes.length; c++) {
            theHash[index % theHash.length] ^= localFileIdentifierBytes[c];
            index++;
        }
        // XOR them again primarily to cause all the data in the array to affect the hash.
        XOrDistributeHash(theHash, 7);
        // Three passes with different offsets spread each slot's bits across the whole array.
        XOrDistributeHash(theHash, 23);
        XOrDistributeHash(theHash, 37);
        // Base64 encode with a URL safe alphabet for usable file names
        String vpnConfigFileIdentifier = Base64.encodeToString(theHash, 
        												Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        // 64 bytes encode to 86 URL-safe Base64 characters without padding or line breaks.
        return vpnConfigFileIdentifier;
	}
	
    /**
     * In place: each slot c is XORed into slot (c + bitSpaces) mod length, in index order, so
     * slots updated earlier in the pass feed later ones.
     */
    private static void XOrDistributeHash(byte[] hashIn, int bitSpaces)
    {
        int hashOutLength = hashIn.length;
        for (int c = 0; c < hashOutLength; c++)
        {
            hashIn[(c + bitSpaces) % hashOutLength] ^= hashIn[c];
        }
    }
}
