/*
 * Lazily created singleton X509TrustManager whose check methods return without throwing, so every
 * client and server chain passes. It reports accepted issuers as null.
 */
package network.location;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class PermissiveTrustManager implements X509TrustManager
{
	private static PermissiveTrustManager instance = null;
	private PermissiveTrustManager()  {
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static PermissiveTrustManager getInstance(){
	    if(instance == null)
	        instance = new PermissiveTrustManager(); 

	    return instance;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {

	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}	

}
