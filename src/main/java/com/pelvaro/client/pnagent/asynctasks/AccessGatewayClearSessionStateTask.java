/*
 * Clears an Access Gateway session for a given authentication result as background work. Before
 * clearing, it makes sure the gateway has an SSL socket factory. If there is none, it builds one
 * from a trust manager that uses a CertificateValidator tied to the params' context, handler and
 * resources. If building the factory throws, the exception is printed and the clear is skipped,
 * and a null authResult also skips it. The task returns no result.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.util.Log;

import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.httputilities.IHttpClientSocketFactory;
import com.pelvaro.client.pnagent.asynctasks.parameters.AccessGatewayClearSessionStateParams;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask.DefaultDelegate;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

 // A stand alone AsyncTask which clears the Access Gateway session state

public class AccessGatewayClearSessionStateTask extends
		DefaultDelegate<AccessGatewayClearSessionStateParams, Void, Void> {

	private static final String TAG = "AccessGatewayClearSessionStateTask";

	// The params carry a Context, which is needed to build the SSLSocketFactory
	// and to display a certificate error pop up if any is thrown.

	@Override
	public Void doInBackground(final IAsyncTask<AccessGatewayClearSessionStateParams, Void, Void> task,
			AccessGatewayClearSessionStateParams... params) {

		Log.d(TAG, "doInBackground");

		// Only the first parameter is read, so an empty params array would throw here.
		final AccessGatewayClearSessionStateParams param = params[0];
		final AccessGateway accessGateway = param.accessGateway;
		// Stays true only when building a new socket factory threw; it becomes false when a
		// factory already exists or was just installed.
		boolean bError = true;

		SSLSocketFactory socketFactory = accessGateway.getSSLSocketFactory();
		if (socketFactory == null) {
			try {

				IHttpClientSocketFactory<SSLSocketFactory> hsocketFactory = IHttpClientSocketFactory.Factory
						.createJavaSSLSocketFactory(AcceptUserSelectedCertsTrustManager
								.getInstance(new CertificateValidator(param.context, param.handler,
										param.context.getResources())));

				// Stored on the gateway, so a later run finds it at the null check and skips
				// building.
				accessGateway.setSSLSocketFactory(hsocketFactory.getSSLSocketFactory());

				bError = false;
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			bError = false;
		}

		if (!bError) {
			// call clearSessionState only when access gateway module is setup.
			if (param.authResult != null) {
				accessGateway.clearSessionState(param.authResult);
			}
		}

		Log.d(TAG, "doInBackground exiting");
		return null;

	}

}
