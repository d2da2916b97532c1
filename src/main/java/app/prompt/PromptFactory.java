/*
 * Dispatches a prompt request to the handler for its RequestType. Each call builds a new handler
 * with the stored Context and LayoutInflater, casts the generic PromptResponse to the parameter
 * type that handler needs, and returns the handler's PromptResult. The three certificate types
 * share one CertPromptHandler path, and the lock and unlock dialogs share another. Unsupported
 * types are logged and give null.
 */
package app.prompt;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.PromptResponse;
import com.pelvaro.client.Receiver.contracts.PromptResult;
import com.pelvaro.client.Receiver.ui.dialogs.LoginPromptHandler;
import com.pelvaro.client.Receiver.ui.dialogs.SelectorPrompt;
import com.pelvaro.client.Receiver.ui.dialogs.SmartcardCertListPrompt;
import com.pelvaro.client.Receiver.ui.dialogs.SmartcardCertPasswordPrompt;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.params2.CertListRequest;
import app.params2.CertPasswordRequest;
import app.params2.CertificateInfo;
import app.params2.ElementCollector;
import app.params2.LimitedSetParams;
import app.params2.StringHolder;
import app.params2.TokenParams;

public class PromptFactory 
{
	public PromptFactory(Context context, LayoutInflater inflater)
	{
		this.context = context;
		this.inflater = inflater;
	}
	
	/**
	 * aParams must match aRequestType, for example CertificateInfo for CERT_WARNING, and a
	 * mismatch throws ClassCastException at the cast.
	 */
	public PromptResult createPrompt(PromptContract.RequestType aRequestType, PromptResponse aParams ) 
	{
		PromptResult result = null;
		
		switch( aRequestType ) 
		{
		case LOGIN:
			{
				LoginPromptHandler handler = new LoginPromptHandler(context, inflater);
				result = handler.promptLogin(aRequestType, (ElementCollector)aParams);
			}
			break;
		
		// All three certificate cases reach the same handler, which receives the request type and
		// tells them apart by it.
		case CERT_WARNING:
		case CERT_SSL_ERROR:
		case CERT_SSL_ERROR_STRICT:
			{
				CertPromptHandler handler = new CertPromptHandler(context, inflater);
				result = handler.requestCertPrompt(aRequestType, (CertificateInfo)aParams);
			}
			break;
		case USER_SELECTOR:
			{
				SelectorPrompt prompt = new SelectorPrompt(context, inflater);
				result = prompt.prompt(aRequestType, (LimitedSetParams)aParams);	
			}
			break;
		case CERT_LIST:
		{
				SmartcardCertListPrompt prompt = new SmartcardCertListPrompt(context, inflater);
				result = prompt.prompt(aRequestType, (CertListRequest)aParams);
			
		}
			break;
		case CERT_PASSWORD:
		{
				SmartcardCertPasswordPrompt prompt = new SmartcardCertPasswordPrompt(context, inflater);
				result = prompt.prompt(aRequestType, (CertPasswordRequest)aParams);
			
		}
			break;
		case NTLM_LOGIN:
        {
                NtlmLoginPrompt prompt = new NtlmLoginPrompt(context, inflater);
                result = prompt.prompt(aRequestType, (StringHolder)aParams);
            
        }
            break;
		// Lock and unlock both use the web-view login prompt with TokenParams, and the request
		// type is passed on unchanged.
		case LOCK_DIALOG:
		case UNLOCK_DIALOG:
		    {
                WebViewLoginPrompt prompt = new WebViewLoginPrompt(context, inflater);
                result = prompt.prompt(aRequestType, (TokenParams)aParams);			        
		    }
		    break;
			
		default:
			// The result stays null here, so callers must handle a null PromptResult for
			// unsupported types.
			AppLogger.severe(TAG, "No Prompt Provider for type:" + aRequestType);
			break;
		}
		return result;
	}

	private final Context context;
   private final LayoutInflater inflater;
	
	private static final String TAG = "PromptFactory";
}
