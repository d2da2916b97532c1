package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipOpenConnectionException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * Runs the CT-KIP provisioning exchange with a server. Requests built by
 * {@link CtkipRequestBuilder} are sent in SOAP envelopes over the given
 * connection, and the server's replies are handed back to the builder.
 */
public class CtkipClient2 {

    /**
     * The request builder context
     */
    private CtkipRequestBuilder requestBuilder;

    /**
     * The connection to the server.
     */
    private CtkipKeyMaterial httpConnection;

    /**
     * The body of the last response read with a known content length.
     */
    private ByteArrayOutputStream responseBuffer;

    private CtkipXmlParser clientSettings;

    /**
     * Construct a client for the given connection, crypto provider and parser
     */
    public CtkipClient2(final CtkipKeyMaterial httpConnection,
			final CryptoProvider cp, final CtkipXmlParser clientSettings)
	    throws InvalidCryptoException, InvalidParameterException {

	if (httpConnection == null || cp == null || clientSettings == null)
	    throw new InvalidParameterException();
	this.requestBuilder = new CtkipRequestBuilder(cp);
	this.clientSettings = clientSettings;
	this.httpConnection = httpConnection;

    }

    private String wrapInSoapEnvelope(String request) {
	return "<soapenv:Envelope "
		+ "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
		+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
		+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		+ "Version=\"1.0\"> <soapenv:Body> " + request
		+ "</soapenv:Body></soapenv:Envelope>";
    }

    /**
     * Sends the request in a SOAP envelope and returns the server's reply.
     */
    private String sendSoapRequest(String ctkipServerUrl,
			 String activationCode, String method, String request)
	    throws CTKIPException {

	InputStream is = null;
	OutputStream os = null;
	String toClient = "";
	int totalRead = 0;
	boolean isHttpOK = false;

	String soapRequest = wrapInSoapEnvelope(request);

	try {

	    httpConnection.open(ctkipServerUrl);

	    isHttpOK = true;

	    httpConnection.reset();
	    
	    /*---------------------SOAP Headers--------------------*/
	    
	    httpConnection.setHeader("SOAPAction",method);
	    httpConnection.setHeader("Content-Type", "application/vnd.otps.ct-kip");
	    httpConnection.setHeader("Accept", "application/soap+xml, application/dime, multipart/related, text/xml");
	    httpConnection.setHeader("Authorization", activationCode);
	    
	    httpConnection.setHeader("Connection", "close");

	    os = httpConnection.getOutputStream();

	    os.write(soapRequest.getBytes());

	    int r = httpConnection.getResponseCode();

	    if (r == HttpURLConnection.HTTP_INTERNAL_ERROR) {
		throw new CtkipServerErrorException();
	    } else if (r != HttpURLConnection.HTTP_OK) {
		throw new CtkipCommunicationException();
	    }
	    is = httpConnection.getInputStream();

	    int contentLength = httpConnection.getContentLength();

	    // no content length: read until the end of the stream
	    if (contentLength <= 0) {
		while (true) {
		    int response = is.read();
		    if (response == -1) {
			break;
		    }
		    toClient += (char) response;
		}
	    } else {

		if (responseBuffer != null)
		    responseBuffer.reset();

		byte[] payload = new byte[contentLength];
		int n = 0;
		while ((totalRead != contentLength) && (n != -1)) {
		    n = is.read(payload, totalRead, contentLength
			    - totalRead);

		    if (n != -1) {
			totalRead += n;
		    }
		}
		appendResponse(payload);
		toClient += (new String(payload));
	    }

	    if (r != HttpURLConnection.HTTP_OK) {
		throw new CtkipCommunicationException();
	    }
	} catch (SSLException e) {
	    if (e.getCause() != null
		    && e.getCause() instanceof CertificateException) {
		throw new CtkipUntrustedCertException();
	    }
	    if (isHttpOK) {
		throw new CtkipCommunicationException();
	    } else {
		throw new CtkipOpenConnectionException();
	    }
	} catch (IOException e) {
	    if (isHttpOK) {
		throw new CtkipCommunicationException();
	    } else {
		throw new CtkipOpenConnectionException();
	    }
	} finally {
	    try {
		// cleanup
		if (is != null)
		    is.close();
		if (os != null)
		    os.close();
		if (httpConnection != null)
		    httpConnection.close();
	    } catch (IOException e) {
		throw new CTKIPException();
	    }
	}
	flushResponse();
	return toClient;
    }

    /**
     * Runs the provisioning exchange: sends the initial request, answers the
     * server's reply, and applies the final status through the client
     * settings parser.
     */
    public void provision(String serverAddr, String activationCode, String seed)
	    throws CTKIPException, InvalidParameterException,
	    EncryptFailException {

	if (serverAddr == null || activationCode == null || seed == null)
	    throw new InvalidParameterException();

	requestBuilder.setAuthData(activationCode);
	requestBuilder.setProvisioningData(seed);
	String response;

	// first request
	String method = "processClientMessage";
	String request = requestBuilder.buildRequest();
	response = sendSoapRequest(serverAddr, activationCode, method, request);
	request = requestBuilder.parseResponse(response);

	resetResponseBuffer();

	// second request, built from the server's first reply
	request = sendSoapRequest(serverAddr, activationCode, method, request);
	requestBuilder.parseResponse(request);

	requestBuilder.applyStatus(clientSettings);

	// reset the response store, release memory
	resetResponseBuffer();

    }

    /**
     * Append the response bytes to the store
     * 
     * @param response
     *            The response bytes to append
     * @throws IOException
     *             If writing to the buffer fails
     */
    private void appendResponse(final byte[] response) throws IOException {
	if (responseBuffer == null)
	    responseBuffer = new ByteArrayOutputStream();
	responseBuffer.write(response);
    }

    /**
     * Get the key bytes from the request builder
     * 
     * @throws CTKIPException
     */
    public byte[] getKeyBytes() throws CTKIPException {
	return requestBuilder.getKeyBytes();
    }

    /**
     * Close and drop the response buffer.
     */
    private void resetResponseBuffer() {
	if (responseBuffer != null) {
	    try {
		responseBuffer.close();
	    } catch (IOException e) {
		; // ignored
	    }
	    responseBuffer = null;
	}
    }

    /**
     * Hand the buffered response to the client settings parser.
     */
    private void flushResponse() {
	if (clientSettings != null && responseBuffer != null
		&& responseBuffer.size() > 0)
	    try {
		clientSettings.parse2(responseBuffer.toByteArray());
	    } catch (Exception e) {
		; // ignored
	    }
    }

    public int getPinType() throws CTKIPException {
	return requestBuilder.getPinType();
    }

    public int getAddPinStatus() throws CTKIPException {
	return requestBuilder.getAddPinStatus();
    }

    public String getDeviceSecret() throws CTKIPException {
	return requestBuilder.getDeviceSecret();
    }

    public String getDeviceId() throws CTKIPException {
	return requestBuilder.getDeviceId();
    }

    public int getDeviceBlob() throws CTKIPException {
	return requestBuilder.getDeviceBlob();
    }

    public String getDeviceName() throws CTKIPException {
	return requestBuilder.getDeviceName();
    }

    public int getNicknameValue() throws CTKIPException {
	return requestBuilder.getNicknameValue();
    }

    public String getSerialNumber() throws CTKIPException {
	return requestBuilder.getSerialNumber();
    }

}
