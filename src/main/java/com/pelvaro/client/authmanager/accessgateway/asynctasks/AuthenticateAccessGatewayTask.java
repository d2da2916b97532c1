/*
 * Performs access-gateway authentication as the background step of an async-task delegate and
 * produces an AgAuthResult. The constructor captures the user-input callback handler and the
 * profile, whose gateway object and HTTP client perform the request. Each run reads the Android
 * context, handler and target from its parameters. A trust manager built around a certificate
 * validator is wrapped in an SSL socket factory, which is passed with the HTTP client to the
 * gateway's authenticate call. Caught exceptions become a status on a placeholder result instead
 * of propagating.
 */
package com.pelvaro.client.authmanager.accessgateway.asynctasks;

import com.pelvaro.client.authmanager.accessgateway.asynctasks.parameters.AuthenticateGatewayParams;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgNullAuthResult;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.httputilities.IHttpClientSocketFactory;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

public class AuthenticateAccessGatewayTask extends IAsyncTask.DefaultDelegate<AuthenticateGatewayParams, String, AgAuthResult>
{
	private final GatewayUserInputCallbackHandler m_pinTokencodeCallback;	
	private final ProfileData m_ProfileData;
	
	public AuthenticateAccessGatewayTask(GatewayUserInputCallbackHandler pinTokencodeCallback, ProfileData profileData)
	{
		m_pinTokencodeCallback = pinTokencodeCallback;
		m_ProfileData = profileData;
	}
        
	@Override
	public AgAuthResult doInBackground(IAsyncTask<AuthenticateGatewayParams, String, AgAuthResult> task, AuthenticateGatewayParams... paramsArray)
	{
		// Only the first parameter is read; an empty array throws ArrayIndexOutOfBoundsException,
		// which none of the catches handle.
		AuthenticateGatewayParams params = paramsArray[0];
		// Starting with the null result means a caught exception still returns a non-null object;
		// it is replaced only when authenticate returns, so after an exception the caller's
		// getCookies yields null.
		AgAuthResult m_authResult = new AgNullAuthResult();
		AcceptUserSelectedCertsTrustManager ausc_tm;
		
		try
		{
			ausc_tm = AcceptUserSelectedCertsTrustManager.getInstance(new CertificateValidator(params.context, params.handler, params.context.getResources()));
			IHttpClientSocketFactory<SSLSocketFactory> m_socketFactory = IHttpClientSocketFactory.Factory.createJavaSSLSocketFactory(ausc_tm);
			// The HTTP client and gateway come from the profile given at construction, so that
			// profile must already carry access-gateway info.
			m_authResult = m_ProfileData.m_agInfo.m_gateway.authenticate(m_ProfileData.m_httpClient, m_socketFactory.getSSLSocketFactory(), params.authTarget, m_pinTokencodeCallback);
		}
		catch (KeyStoreException e)
		{
			m_authResult.setTaskResult(AsyncTaskStatus.StatusKeyStoreException);
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			m_authResult.setTaskResult(AsyncTaskStatus.StatusNoSuchAlgorithmException);
			e.printStackTrace();
		}
		catch (DeliveryServicesException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			m_authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			// Mapped to an invalid-address status, without printing a stack trace.
			m_authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
		}
		
		return m_authResult;
	}
}
