/*
 * A key manager that holds no keys: every alias choice, alias list, certificate chain and private
 * key lookup returns null, so a TLS setup using it has no certificate of its own to present. One
 * shared instance is handed out through getInstance.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class DummyX509KeyManager extends X509ExtendedKeyManager
{
	/**
	 * The class keeps no state, so this one object can serve every caller.
	 */
	static final X509ExtendedKeyManager INSTANCE = new DummyX509KeyManager();

	public static X509ExtendedKeyManager getInstance()
	{
		return INSTANCE;
	}
	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
	{
		// A null alias means no client certificate is offered during the handshake.
		return null;
	}
	@Override
	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine)
	{
		return null;
	}
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
	{
		return null;
	}
	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		return null;
	}
	@Override
	public X509Certificate[] getCertificateChain(String alias)
	{
		return null;
	}
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		return null;
	}
	@Override
	public PrivateKey getPrivateKey(String alias)
	{
		return null;
	}
	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		return null;
	}
}
