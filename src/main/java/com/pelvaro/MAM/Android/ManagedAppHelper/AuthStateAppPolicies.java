package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSPoliciesResult;
import com.pelvaro.client.deliveryservices.policies.PolicyServiceClient;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class AuthStateAppPolicies extends AuthState
{
	DSPoliciesResult mResult;

	public AuthStateAppPolicies()
	{
		super();
	}

	private static final String TAG = "AuthStateAppResources";

	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler authInfo)
	{
		// We will use this parameter to ensure we do not process junk when we
		// get async completion
		thread.mParams.policiesXML = null;
		mResult = null;

		// Call the Store interface to get the policies
		// Note that this is a synchronous call.
		thread.mParams.policiesXML = executeThread(thread.mParams.authInfo.wProfileData,
				thread.mParams.authInfo.wProfileData.m_dsInfo.policyServiceToken.getToken(), thread.mParams.resourceId);

		// If we got a result
		if (mResult != null)
		{
			// IF we failed, handle setting next stage
			if (mResult.asyncTaskResult != AsyncTaskStatus.StatusSuccess)
			{
				// Set the initial / specific failure status and next state
				thread.mParams.bGetPolicies = thread.setAsyncTaskResult(mResult);

				// If unsuccessful in setting the status (log
				// already done) or we don't
				// intend to reauth, default STATUS is unsuccessful
				if (thread.mParams.bGetPolicies == false)
				{
					// Setup our most common failure case:
					thread.setNextOptionalAuthState();
				}
			}
			else
			{
				thread.mParams.bGetPolicies = false;
				// Setup the new status.
				thread.mParams.authInfo.deviceState = mResult.deviceAndAppState.deviceState;
				thread.mParams.authInfo.appState = mResult.deviceAndAppState.appState;
				thread.mParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.SUCCESSFUL;
				thread.wdb.updateMAMLogOnOffTime(thread.mParams.profileId);
				thread.setNextOptionalAuthState();
			}
		}
		else
		{
			// No result at all, stop here
			thread.setNextState(null);
		}
		return;
	}

	/**
	 * This method returns the application policies XML string of the given
	 * application resource ID.
	 * 
	 * @param pd
	 *            - ProfileData- latest information stored in the profile
	 * @param policyServiceToken
	 *            - token for the policy service
	 * @param resourceId
	 *            - application resource ID
	 * @return application policies XML, or null
	 */
	public String executeThread(ProfileData pd, String policyServiceToken, String resourceId)
	{
		String policiesXML = null;

		// never use null values
		if (policyServiceToken == null)
		{
			policyServiceToken = new String();
		}

		if (resourceId != null)
		{
			try
			{
				mResult = PolicyServiceClient.GetPolicy(pd.m_dsInfo.policyServiceUrl,
						pd.m_httpClient,
						policyServiceToken,
						resourceId,
						pd.m_dsInfo.deviceMgmtInfo.deviceId,
						pd.m_dsInfo.agAuthInfo);
			}
			catch (ClientProtocolException e)
			{
				mResult = new DSPoliciesResult();
				Throwable cause = e.getCause();
				if (cause instanceof CircularRedirectException)
				{
					Log.v(TAG, "CircularRedirectException  with message " + cause.getLocalizedMessage());

					if (!pd.m_dsInfo.agAuthInfo.bUsingAG
							|| pd.m_dsInfo.agAuthInfo.urlRewriter.getUrlRewriteMode()
							== UrlRewriter.UrlRewriteMode.NoRewrite)
					{
						mResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
					}
					else
					{
						mResult.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
						pd.m_agInfo.m_authResult = null;
					}
				}
				else
				{
					Log.v(TAG, "Caught ClientProtocolException");
					mResult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
				}
				e.printStackTrace();
				mResult.storeException(e);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (DeliveryServicesException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}

			if (mResult != null)
			{
				if (!mResult.isEntityNull())
				{
					// Does the XML exist only if it is "configured"
					if (mResult.isPolicyConfigured())
					{
						try
						{
							policiesXML = convertStreamToString(mResult.getEntityContent());
						}
						catch (IllegalStateException e)
						{
							Log.e("AuthStateAppResources", "IllegalStateException getting policies");
							e.printStackTrace();
						}
						catch (IOException e)
						{
							Log.e("AuthStateAppResources", "IOException getting policies");
						}
					}
					try
					{
						mResult.consumeContent();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// Invalid attempt to get policies (nothing else to set)
			Log.e("AuthStateAppResources", "Invalid attempt to get policies with rsrcId=" + resourceId);
			mResult = new DSPoliciesResult();
			mResult.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
			stopWaiting();
		}
		return policiesXML;
	}

	/**
	 * converts response stream to String.
	 */
	public static String convertStreamToString(InputStream is)
	{
		// convert in a streaming way
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
}
