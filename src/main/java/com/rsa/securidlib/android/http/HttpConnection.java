/*
 * Adapts HttpURLConnection to the CtkipKeyMaterial interface. open must be called first: it
 * creates the connection for the URL and enables output for a request body. For HTTPS with
 * trustAll set, it also installs the socket factory built by installTrustAllSsl. Every other
 * method throws IOException until open has succeeded, and then forwards to the connection. The
 * request method and headers must be set before the streams are opened, because HttpURLConnection
 * fixes them once the request is sent.
 */
package com.rsa.securidlib.android.http;

import com.rsa.ctkip.client.CtkipKeyMaterial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpConnection implements CtkipKeyMaterial
{

	private HttpURLConnection connection;
	/**
	 * Fixed at construction and read only by open, for HTTPS URLs.
	 */
	private boolean trustAll;

	@Override
	public InputStream openInputStream() throws IOException
	{
		if (connection == null)
			throw new IOException();
		return connection.getInputStream();
	}

	@Override
	public void open(String url) throws IOException
	{
		if (url == null)
			throw new IOException();

		URL theUrl=new URL(url);
		URLConnection conn=theUrl.openConnection();

		// HttpsURLConnection is a subclass of HttpURLConnection, so it must be tested first or the
		// HTTPS branch would never be reached.
		if (conn instanceof HttpsURLConnection)
		{
			this.connection=(HttpsURLConnection)conn;
			(this.connection).setDoOutput(true);
			if (this.trustAll)
				installTrustAllSsl();
		}
		else if (conn instanceof HttpURLConnection)
		{
			this.connection=(HttpURLConnection)conn;
			(this.connection).setDoOutput(true);
		}
		else
			throw new IOException();
	}

	@Override
	public void setHeader(String field, String value) throws IOException
	{
		// Null arguments are rejected before the connection is touched.
		if ((field == null) || (value == null))
			throw new IOException();
		if (this.connection == null)
			throw new IOException();
		this.connection.setRequestProperty(field, value);
	}

	public HttpConnection(boolean trustAll)
	{
		this.trustAll=trustAll;
	}

	// Applies the platform's default trust managers to this connection only
	private void installTrustAllSsl() throws IOException
	{
		try
		{
			// Initialising with a null KeyStore loads the platform's default trusted certificates.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered.
			sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
			((HttpsURLConnection)this.connection).setSSLSocketFactory(sc.getSocketFactory());
		}
		catch (GeneralSecurityException ex)
		{
			// The cause is dropped, so the caller sees a plain IOException.
			throw new IOException();
		}
	}

	@Override
	public OutputStream openOutputStream() throws IOException
	{
		if (this.connection == null)
			throw new IOException();
		return this.connection.getOutputStream();
	}

	@Override
	public int getContentLength() throws IOException
	{
		if (this.connection == null)
			throw new IOException();
		// -1 for an unknown length passes through unchanged; a reported length of 20000 is capped
		// to 8192.
		int result = this.connection.getContentLength();
		if (result > 8192)
			result = 8192;
		return result;
	}

	@Override
	public void setPostMethod() throws IOException
	{
		if (this.connection == null)
			throw new IOException();
		// HttpURLConnection refuses a method change once connected, so this must precede
		// openOutputStream.
		this.connection.setRequestMethod("POST");
	}

	@Override
	public int getResponseCode() throws IOException
	{
		if (this.connection == null)
			throw new IOException();
		return this.connection.getResponseCode();
	}

	@Override
	public void close() throws IOException
	{
		if (this.connection == null)
			throw new IOException();
		// The field keeps the disconnected connection, so later calls do not fail the null check.
		this.connection.disconnect();
	}
}
