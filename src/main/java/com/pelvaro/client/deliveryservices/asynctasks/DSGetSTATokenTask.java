/*
 * Fetches an STA ticket from the ticket service on a background thread and reports the outcome
 * through a completion callback. onPreExecute gives the UI sink a cancel hook that cancels the
 * task and reports the cancellation. doInBackground passes the service URL, the profile's HTTP
 * client, the storefront token, the app ID, the device ID and the gateway auth info to
 * STATicketServiceClient.GetSTATicket, and turns each exception type into an AsyncTaskStatus on
 * the result. onPostExecute sends that result to the success or failure callback according to its
 * status. The ProfileData given at construction is passed to every callback.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSGetSTATicketParams;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSTATicketResult;
import com.pelvaro.client.deliveryservices.staticket.STATicketServiceClient;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;

/**
 * Delegate driven by an IAsyncTask wrapper; the Void progress type means no progress updates are
 * published.
 */
public class DSGetSTATokenTask extends IAsyncTask.DefaultDelegate<DSGetSTATicketParams, Void, DSSTATicketResult>
{
    // Private Constants
    private static final String TAG = "DSGetSTATokenTask";

    // Private Data Members
    private ProfileData m_profileData;
    /**
     * If true, show a busy spinner on the activity on behalf of this task
     */
    private boolean m_showUIProgress;

    /**
     * Interface through which updating UI as a result of start or
     * cancellation of this task is signalled when it starts and
     * stops. The actual spinner blocking the UI must be displayed
     * by the activity.
     */
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;

    /**
     * Interface to call when the task succeeds, fails or is cancelled.
     */
    private AsyncTaskCallbackInterfaces.GetSTATokenCallbacks m_completionCallback;


    /**
     * The constructor does not set m_showUIProgress, so it keeps its default of false.
     */
    @SuppressWarnings("javadoc")
    public DSGetSTATokenTask(AsyncTaskEventSinks.UIEventSink uiCallback,
            AsyncTaskCallbackInterfaces.GetSTATokenCallbacks completionCallback,
            ProfileData profileData)
    {
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
        m_profileData = profileData;
    }

    @Override
    public void onPreExecute(final IAsyncTask<DSGetSTATicketParams, Void, DSSTATicketResult> task)
    {
        Log.d(TAG, "onPreExecute");
        // With no UI sink, no cancel hook is registered, so this task offers no UI cancellation
        // and no cancelled callback comes from here.
        if(m_uiCallback != null)
        {
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                @Override
                public void onCancelled()
                {
                    Log.d(TAG, "onCancelled");
                    // The hook cancels the wrapped task with interruption allowed, then tells the
                    // completion listener, passing the same ProfileData the other outcomes
                    // receive.
                    task.cancel(true);
                    // notify listener
                    m_completionCallback.onGetSTATokenTaskCancelled(m_profileData);
                }
            }, m_showUIProgress);
        }
    }

    @Override
    public DSSTATicketResult doInBackground(final IAsyncTask<DSGetSTATicketParams, Void, DSSTATicketResult> task, DSGetSTATicketParams... params)
    {
        // The start time is used only for the duration logged at the end.
        long bgStartTime = System.currentTimeMillis();

        Log.d(TAG, "doInBackground Entry");
            // Only the first parameter object is read; any others are ignored, and m_dsInfo and
            // its token, device and gateway fields must be non-null.
            DSGetSTATicketParams getSTATicketParams = params[0];

            // The pre-built result is what every catch clause fills in; on success it is replaced
            // by the client's own result.
            DSSTATicketResult retval = new DSSTATicketResult();
            try
            {
                retval = STATicketServiceClient.GetSTATicket(
                        getSTATicketParams.m_STATicketServiceUrl,
                        m_profileData.m_httpClient,
                        getSTATicketParams.m_dsInfo.staTicketServiceToken.getToken(),
                        getSTATicketParams.m_appId,
                        getSTATicketParams.m_dsInfo.deviceMgmtInfo.deviceId,
                        getSTATicketParams.m_dsInfo.agAuthInfo);
            }
            catch (ClientProtocolException e)
            {
                // A redirect loop arrives as the cause of a ClientProtocolException, so the cause
                // is checked rather than the exception itself.
                Throwable e1 = e.getCause();
                if (e1 instanceof CircularRedirectException)
                {
                    Log.v(TAG, "CircularRedirectException " + " with message " + e1.getLocalizedMessage());

                    // Using AG and AG is not configured in No Rewrite mode
                    if (getSTATicketParams.m_dsInfo.agAuthInfo.bUsingAG && (getSTATicketParams.m_dsInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite))
                    {
                        // A redirect loop through the gateway while URL rewriting is active is
                        // reported as an invalid gateway cookie; with no gateway or NoRewrite mode
                        // it counts as a plain I/O failure.
                        retval.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
                    }
                    else
                    {
                        retval.asyncTaskResult = AsyncTaskStatus.StatusIOException;
                    }

                }
                else
                {
                    Log.v(TAG, "Caught ClientProtocolException");
                    retval.asyncTaskResult = AsyncTaskStatus.StatusIOException;
                }
                e.printStackTrace();
                // The exception is kept on the result so the failure callback can inspect it.
                retval.storeException(e);
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                retval.storeException(e);
                // IllegalStateException is reported as StatusErrorOther rather than as an I/O
                // failure.
                retval.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
            }
            catch (TransformerException e)
            {
                e.printStackTrace();
                retval.storeException(e);
                retval.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }
            catch (SSLException e)
            {
                // ClientProtocolException and SSLException are both IOException subclasses, so
                // their clauses must stay above the IOException clause or the code will not
                // compile.
                retval.storeException(e);
                e.printStackTrace();
                // A certificate the user declined gets its own status, separate from other TLS
                // failures.
                if (e.getCause() instanceof CertificateRejectedByUserException)
                {
                    Log.d(TAG, "Certificate rejected by user");
                    retval.asyncTaskResult = AsyncTaskStatus.StatusSSLCertificateRejected;
                }
                else
                {
                    retval.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                retval.storeException(e);
                retval.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
                retval.storeException(e);
                retval.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
                retval.storeException(e);
                retval.asyncTaskResult = AsyncTaskStatus.StatusParserConfigurationException;
            }
            catch (DeliveryServicesException e)
            {
                e.printStackTrace();
                retval.storeException(e);
                // DeliveryServicesException carries its own status code, which is used as is.
                retval.asyncTaskResult = e.getErrorCode();
            }

        long bgExecutionTime = System.currentTimeMillis() - bgStartTime;
        Log.d(TAG, "doInBackground complete time = " + bgExecutionTime + " ms");
        return retval;
    }

    @Override
    public void onPostExecute(final IAsyncTask<DSGetSTATicketParams, Void, DSSTATicketResult> task, DSSTATicketResult result)
    {
        // Any status other than StatusSuccess, including every one set in the catch clauses, goes
        // to the failure callback.
        if (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess)
        {
            m_completionCallback.onGetSTATokenTaskFailure(result, m_profileData);
        }
        else
        {
            m_completionCallback.onGetSTATokenTaskSuccess(result, m_profileData);
        }
    }

}
