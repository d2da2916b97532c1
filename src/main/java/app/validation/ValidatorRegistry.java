/*
 * A process-wide registry that hands out a certificate handler per id. Normally each new id gets a
 * CertificateValidator built on one shared CertificateStorage and cached in a concurrent map.
 * While the registry is blocked, new ids instead get a BlockingValidator that rejects every check.
 * The singleton is created on the first getInstance call through the holder class.
 */
package app.validation;

import android.net.http.SslCertificate;

import ssl.CertificateValidator;

import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.storage.CertificateStorage;
import com.pelvaro.client.Receiver.repository.storage.CertificateStorage2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509TrustManager;

public class ValidatorRegistry
{
	/**
	 * The JVM initialises this holder on first access, which gives thread-safe lazy creation
	 * without locking.
	 */
	private static abstract class InstanceHolder
	{
		final static ValidatorRegistry INSTANCE = new ValidatorRegistry();
	}

	private final String tag = "SCManager";

	/**
	 * ConcurrentHashMap rejects null keys, so getValidator(null) throws NullPointerException.
	 */
	private Map validators = new ConcurrentHashMap();
	private boolean blocked = false;

	private final CertificateStorage2 certStore;

	private ValidatorRegistry()
	{
		this.certStore = new CertificateStorage();
	}

	private boolean isBlocked()
	{
		return this.blocked;
	}

	public static ValidatorRegistry getInstance()
	{
		return InstanceHolder.INSTANCE;
	}

	public AMParams.AMCertificateHandler getValidator(String id)
	{
		AMParams.AMCertificateHandler installer = (AMParams.AMCertificateHandler)this.validators.get(id);
		// Cached handlers are returned even while blocked; only ids not yet in the map see the
		// blocked state.
		if (installer == null)
		{
			if (!this.isBlocked()) {
					installer = new CertificateValidator(id, this.certStore);
					this.validators.put(id, installer);
			} else {
				// Not stored in the map, so the same id gets a real validator on a call after
				// unblocking.
				installer = new BlockingValidator();
			}
		}
		return installer;
	}

	/**
	 * Every check throws CertificateException naming the host, and getTrustManager returns null.
	 */
	private final class BlockingValidator implements AMParams.AMCertificateHandler
	{
		@Override
		public void verifyCertificate(String host, SslCertificate cert)
				throws CertificateException
		{
			throw new CertificateException("Blocking all validation socket:"+ host);
		}

		@Override
		public void checkServerCertificate(String hostname, int port, X509Certificate[] chain, String authType)
				throws CertificateException
		{
			throw new CertificateException("Blocking all validation:"+ hostname);
		}

		@Override
		public void checkSocketCertificate(String hostname, X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException
		{
			throw new CertificateException("Blocking all validation socket:"+ hostname);
		}

		@Override
		public X509TrustManager getTrustManager()
		{
			return null;
		}
	}
}
