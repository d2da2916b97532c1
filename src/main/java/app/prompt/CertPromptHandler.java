/*
 * Turns a certificate prompt into a blocking call: requestCertPrompt hands CertHandler a UiContext
 * carrying a listener, then waits on a one-count latch that the listener releases after storing
 * its answer in certResponse. The wait ends with a response, with the 300-second timeout or with
 * an interruption, and each outcome becomes an ExceptionPromptResponse. certResponse is the only
 * state shared between the listener and the waiting thread, and it is cleared before and after
 * each request.
 */
package app.prompt;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.RepositoryListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.ui.dialogs.CertHandler;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.params2.CertificateInfo;
import app.params2.ExceptionPromptResponse;
import app.params2.UiContext;

/**
 * CertPromptHandler
 * 
 * Shows a certificate prompt and waits up to 300 seconds for its response.
 */
public class CertPromptHandler
{
	private ExceptionPromptResponse certResponse = null;

	public CertPromptHandler(Context context, LayoutInflater inflater) 
	{
      this.context = context;
      this.inflater = inflater;
	}
	
	private void clearResponse()
	{
		this.certResponse = null;
	}
	
	private void setResponse(CountDownLatch aLatch, ExceptionPromptResponse response)
	{
		this.certResponse = response;
		// The count-down comes after the store, so the waiting thread sees the response once await
		// returns.
		aLatch.countDown();
	}
	
	public ExceptionPromptResponse requestCertPrompt(PromptContract.RequestType aRequestType, CertificateInfo aData)
	{
		PromptParams.PromptResponseType type = null;
		InterruptedException exception = null;
		
		ExceptionPromptResponse response = null;
		
		CertHandler handler;
		
		if( ( aRequestType == PromptContract.RequestType.CERT_WARNING ) || 
			 ( aRequestType == PromptContract.RequestType.CERT_SSL_ERROR ) ||
			 ( aRequestType == PromptContract.RequestType.CERT_SSL_ERROR_STRICT ) )
		{
			response = null;
			
			clearResponse();
			
			final CountDownLatch latch = new CountDownLatch(1);
			
			RepositoryListener responseListener = aResponse -> setResponse(latch, (ExceptionPromptResponse)aResponse);
			
			UiContext uiContext = new UiContext(context, inflater, aData, responseListener);

			handler = new CertHandler(uiContext, aRequestType);			

			try 
			{			
				// await returns false only when 300 seconds pass with no response, and the calling
				// thread stays blocked meanwhile.
				if( !latch.await(300, TimeUnit.SECONDS) )
				{
					AppLogger.severe("CertPrompt", "Timeout Occurred while getting response");
					type = PromptParams.PromptResponseType.TIMEOUT_OCCURRED;
				}
			} 
			catch (InterruptedException e) 
			{
				AppLogger.info("CertPrompt", AppLogger.stackTraceOf(e));
				type = PromptParams.PromptResponseType.EXCEPTION_THROWN;
				exception = e;
			} 
			finally
			{
				// The handler is disposed on every path, including timeout and interruption.
				handler.dispose();
			}
			
			if(type != null)
			{
				response = new ExceptionPromptResponse(type, exception);
			}
			else
			{
				// Copies the listener's answer into a new response so that certResponse can be
				// cleared next.
				response = new ExceptionPromptResponse(certResponse.getPromptResponseType(), certResponse.getException());
			}
			
			clearResponse();
		}
		else
		{
			// Any other request type gets INVALID_REQUEST without a CertHandler being built.
			response = new ExceptionPromptResponse(PromptParams.PromptResponseType.INVALID_REQUEST, null);
		}

		return response;
	}
	
	private final Context context;
	private final LayoutInflater inflater;
}
