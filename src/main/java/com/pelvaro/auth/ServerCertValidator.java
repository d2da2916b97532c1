package com.pelvaro.auth;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Both overloads signal rejection only by throwing CertificateException; returning normally
 * accepts the chain.
 */
public interface ServerCertValidator
{
	/**
	 * Validate server certificate. Implementation has to check certificate data and should throw
	 * CertificateException() if the certificate is not valid
	 *
	 * @param hostname
	 * @param port
	 * 		Remote host and port number.
	 * @param chain
	 * 		The peer certificate chain.
	 * @param cypher
	 * 		The cypher used to connect.
	 *
	 * @throws CertificateException if the server certificate is not trusted
	 */
	void validate( String  hostname, int port, X509Certificate[] chain, String  cypher ) throws CertificateException ;

	/**
	 * Validate server certificate with the connected socket. Implementation has to check certificate
	 * data and should throw CertificateException() if the certificate is not valid
	 *
	 * @param hostname
	 * 		Remote host.
	 * @param chain
	 * 		The peer certificate chain.
	 * @param cypher
	 * 		The cypher used to connect.
	 * @param socket
	 * 		The socket of the connection.
	 *
	 * @throws CertificateException if the server certificate is not trusted
	 */
	void validate( String  hostname, X509Certificate[] chain, String  cypher, Socket     socket ) throws CertificateException ;
}
