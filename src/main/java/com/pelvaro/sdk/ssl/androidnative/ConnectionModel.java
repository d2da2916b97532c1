/*
 * Holds a native TLS policy along with Java copies of some of its settings. The constructor
 * creates the native policy, and each setter forwards its value to a native method; where that
 * method returns a status, it goes to checkStatus on the exception type. Protocol versions are bit
 * flags combined with OR: only the SSLv3-force bit is read at creation, and the whole set is
 * applied later by setPolicyForContext.
 */
package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;

public class ConnectionModel  implements Cloneable 
{
    static final int SSL_STATUS_INTERNAL_ERROR = 5;
    
    public static final int SSL_PROTOCOL_VERSION_SSL30  = 0x1;
    public static final int SSL_PROTOCOL_VERSION_TLS10  = 0x2;
    public static final int SSL_PROTOCOL_VERSION_TLS11  = 0x4;
    public static final int SSL_PROTOCOL_VERSION_TLS12  = 0x8;
    // clients can set this option in the protocol version flags
    // to force SSLv3 support when the policy is created.
    public static final int SSL_FORCE_SSLV3_SUPPORT=0x80;
    
    
    public static final int REVOCATION_POLICY_NO_CHECK = 0;
    public static final int REVOCATION_POLICY_NO_NETWORK_ACCESS = 1;
    public static final int REVOCATION_POLICY_FULL_CHECK = 2;
    public static final int REVOCATION_POLICY_MUST_CHECK = 3;

    public enum CipherSuites
    {
    	CIPHER_COM,
    	CIPHER_GOV,
    	CIPHER_ALL;
    	
    	/**
    	 * Every constant maps to 0, 1 or 2 in declaration order, so the -1 default is never
    	 * returned for a non-null value.
    	 */
    	public static int toInt(CipherSuites cipherSuite)
    	{
    		int ciphers = -1;
    		switch(cipherSuite)
    		{
    		case CIPHER_COM:
    			ciphers = 0;
    			break;
    		case CIPHER_GOV:
    			ciphers = 1;
    			break;
    		case CIPHER_ALL:
    			ciphers = 2;
    			break;
    		}
    		
    		return ciphers;
    	}
    }
    
    private int policy;
    private String peerCommonName;
	private String clientCertificateHandle;
	private int protocolVersion;
	private int revocationPolicy;
		
	/**
	 * Applies the full protocol flag set saved by the constructor to the given context, not just
	 * the SSLv3 bit used at creation.
	 */
	void setPolicyForContext(int context)
	{
		policySetForContext(this.protocolVersion, context);
	}
	
	String getPeerCommonName()
	{
		return this.peerCommonName;
	}
	
	private void setClientCertificateHandle(String certHandle)
	{
		this.clientCertificateHandle = certHandle;
	}
	
	String getClientCertificateHandle()
	{
		return this.clientCertificateHandle;
	}


	/**
	 * equals and hashCode both throw, so instances cannot be compared or used as keys in
	 * hash-based collections.
	 */
	@Override
    public boolean equals(Object that)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int hashCode()
    {
        throw new UnsupportedOperationException();
    }

    
    ConnectionModel(int protocolVersion) throws CitrixSSLException
    {
    	// Only the SSLv3-force bit reaches policyCreate, as 1 or 0: flags 0x8|0x80 = 0x88 give 1,
    	// and plain 0x8 gives 0.
    	int res = policyCreate(((protocolVersion&SSL_FORCE_SSLV3_SUPPORT)!=0)?1:0);
    	// If checkStatus throws, construction aborts before any field is stored.
    	CitrixSSLException.checkStatus(res);
    	
    	this.protocolVersion = protocolVersion;
    	this.clientCertificateHandle = null;
    	this.revocationPolicy = REVOCATION_POLICY_NO_CHECK;
    }

    public void setCipherSuites(CipherSuites cipherSuites)
    {
    	nativeSetCipherSuites(CipherSuites.toInt(cipherSuites));
    }
    
    public void setCommonName(String commonName) throws CitrixSSLException
    {
    	// The Java copy is stored before the native call, so it holds the new name even if
    	// checkStatus then throws.
    	this.peerCommonName = commonName;
    	int res = policySetCommonName(commonName);
    	CitrixSSLException.checkStatus(res);
    	
    }
    
    public void setAllowLegacyHelloMessages(boolean allow)
    {
    	nativeAllowLegacyHelloMessages(allow);
    }

    public void setAllowUnsafeRenegotiation(boolean allow)
    {
    	nativeAllowUnsafeRenegotiation(allow);
    }

    public void setRevocationPolicy(int revocationPolicy)
    {
    	// The level is kept in Java and also passed to the native side; it is not checked against
    	// the four REVOCATION_POLICY values here.
    	this.revocationPolicy = revocationPolicy;
    	nativeSetRevocation(revocationPolicy);
    }
    public void setRevocationCache(Object p)
    {
        throw new UnsupportedOperationException();
    }
    
   public void setClientCertificateSelector(ClientCertificateSelector selector) throws CitrixSSLException
   {
	   CitrixSSLException.checkStatus(policySetClientCertificateSelector(selector));
   }

   protected Object clone() throws CloneNotSupportedException
   {
   	// super.clone copies the fields without running a constructor, so policyCreate is not called
   	// again for the copy.
   	ConnectionModel clone = (ConnectionModel)super.clone();
   	return clone;
   }
   
   
   // native methods
   private native int policyCreate(int forceSSLv3Support);
   private native int policySetForContext(int protocolVersion, int statestate);
   private native int policySetCommonName(String commonName);
   private native int policySetClientCertificateSelector(ClientCertificateSelector jobClientSelector);
   
   
   private native void nativeSetRevocation(int revPolicy);
   private native void nativeAllowUnsafeRenegotiation(boolean allow);
   private native void nativeAllowLegacyHelloMessages(boolean allow);
   private native void nativeSetCipherSuites(int ciphersuite);
   
   /**
    * Passes a CA certificate as a byte array to the native policy; unlike the other native
    * methods, it is package-private rather than private.
    */
   native void policyAddCA(byte[] ca);

}
