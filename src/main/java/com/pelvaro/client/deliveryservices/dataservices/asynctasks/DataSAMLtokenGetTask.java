/*
 * Fetches a SAML token off the UI thread and reports the outcome through a completion callback.
 * onPreExecute registers the task with an optional UI sink and hands it a cancel callback that
 * cancels the task and reports the cancellation directly. doInBackground asks the data client for
 * a token. If that token is valid and no device id was supplied, it looks up or registers a device
 * for the account and fetches the token again with that id. It then validates the token, parses it
 * into the result and checks its expiry against the device clock. Caught exceptions are stored on
 * the result with a matching status, and onPostExecute reports success only when the result holds
 * neither a challenge nor an exception.
 */
package com.pelvaro.client.deliveryservices.dataservices.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.DataUtils;
import com.pelvaro.client.data.ShareFileService;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTasks;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.parameters.DataSAMLtokenGetTaskParams;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.deliveryservices.dataservices.parser.DataSSOResourceParser;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.xml.sax.SAXException;

public class DataSAMLtokenGetTask extends AsyncTask<DataSAMLtokenGetTaskParams, Void, DataSAMLtokenGetTaskResult>
{
    private static final String TAG = "DataSAMLtokenGetTask";
    /**
     * The server status is compared without regard to case, so "success" or "SUCCESS" also passes.
     */
    private static final String SuccessResult = "Success";
    private Activity m_activity;
    private DataService m_dataService;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private DataSAMLtokenGetTaskCallback m_completionCallback;
    private boolean m_showUIProgress;
    private ProfileData m_profileData;
    /**
     * Starts empty, then takes the id from the params, a database lookup or a device registration,
     * and is handed to the success callback.
     */
    private String m_deviceId;

    public DataSAMLtokenGetTask(AsyncTaskEventSinks.UIEventSink uiCallback,
                                boolean showProgress,
                                DataSAMLtokenGetTaskCallback completionCallback,
                                Activity activity,
                                ProfileData profileData)
    {
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
        m_showUIProgress = showProgress;
        m_activity = activity;
        // Used only for the first-time device registration in doInBackground.
        m_dataService = ShareFileService.getInstance(m_activity);
        m_deviceId = "";
        m_profileData = profileData;
    }

    /**
     * Called before the background thread is invoked.
     */
    protected void onPreExecute()
    {
        Log.d(TAG, "onPreExecute");

        if (null != m_uiCallback)
        {
            // cancel(true) lets AsyncTask interrupt the background thread, and onPostExecute does
            // not run for a cancelled task, so this callback is the only place that reports the
            // cancellation.
            AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback = new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                public void onCancelled()
                {
                    Log.d(TAG, "onCancelled");

                    DataSAMLtokenGetTask.this.cancel(true);

                    m_completionCallback.onDataSAMLtokenGetTaskCancelled(m_profileData);
                }
            };

            // Without a UI sink no cancel callback is registered, so the task can only be
            // cancelled by whoever holds it.
            m_uiCallback.onAysncTaskPreExecute(this, cancelCallback, m_showUIProgress);
        }
    }

    @Override
    protected DataSAMLtokenGetTaskResult doInBackground(DataSAMLtokenGetTaskParams... params)
    {
        // Only the first parameter object is used, and an empty array throws here, outside the try
        // block.
        DataSAMLtokenGetTaskParams p = params[0];
        final String resourceUrl = p.resourceUrl;
        // These reads happen before the try block, so anything they throw is not turned into a
        // status on the result.
        final String resourceToken = p.dsInfo.dataServiceToken.getToken();
        DataSAMLtokenGetTaskResult dSSOresult = new DataSAMLtokenGetTaskResult();

        AGAuthenticationInfo authInfo = p.dsInfo.agAuthInfo;
        m_deviceId = p.deviceId;

        try
        {
            Log.d(TAG, "doInBackground Entry");
            // Cancellation is checked once, before any network call, and a cancelled task returns
            // the empty result.
            if (!isCancelled())
            {
                // The data client fills dSSOresult in place with the token, subdomain and status.
                p.dataClient.getDataSAMLToken(resourceUrl, resourceToken, authInfo, m_deviceId, dSSOresult);
                if (dSSOresult != null &&
                        !Util.isNullOrEmptyString(dSSOresult.m_samlToken) &&
                        !Util.isNullOrEmptyString(dSSOresult.m_subdomain) &&
                        !Util.isNullOrEmptyString(dSSOresult.m_status) &&
                        dSSOresult.m_status.equalsIgnoreCase(SuccessResult))
                {
                    // The token is base64 text; the decoded bytes are XML that is parsed into the
                    // result before the lookup below reads its email id and subdomain.
                    byte[] decoded = Base64.decode(dSSOresult.m_samlToken, Base64.DEFAULT);
                    InputStream is = new ByteArrayInputStream(decoded);
                    DataSSOResourceParser.parseDataSSOresultXMLforSaml(is, dSSOresult);
                    // A device id supplied by the caller skips both the lookup and the second
                    // fetch.
                    if (Util.isNullOrEmptyString(m_deviceId))
                    {
                        // The profile database is obtained and released around this single lookup,
                        // which is keyed by email id and subdomain.
                        ProfileDatabase profileDB = ProfileDatabase.obtainProfileDatabase(m_activity);
                        m_deviceId = profileDB.getDeviceForDataAccount(dSSOresult.m_emailID, dSSOresult.m_subdomain);
                        ProfileDatabase.releaseProfileDatabase(profileDB);

                        if (Util.isNullOrEmptyString(m_deviceId))
                        {
                            // The timestamp is set before registration because the registration
                            // call is given this result.
                            dSSOresult.m_timeStamp = System.currentTimeMillis();
                            DataAsyncTaskResult result = new DataAsyncTaskResult(DataAsyncTasks.AuthenticationTask);
                            // A fresh POST request and an authentication-task result object are
                            // passed to the registration call for it to work with.
                            HttpPost postMethod = new HttpPost();
                            // request for device registration here
                            Log.d(TAG, "doInBackground:: invoking first time device registration");
                            m_deviceId = m_dataService.requestDeviceRegistrationForSSO(postMethod, dSSOresult, result);
                        }
                        else
                            Log.d(TAG, "doInBackground:: this device is already registered for this account");
                        // The second fetch overwrites the token, subdomain and status in
                        // dSSOresult with those issued for this device id.
                        if (!Util.isNullOrEmptyString(m_deviceId))
                        {
                            Log.d(TAG, "doInBackground:: trying to fetch long lived saml token");
                            p.dataClient.getDataSAMLToken(resourceUrl, resourceToken, authInfo, m_deviceId, dSSOresult);
                        }
                        else
                        {
                            // Clearing the status makes the validation below fail and throw, so
                            // the result ends with this same invalid-response code plus a stored
                            // exception.
                            dSSOresult.m_status = "";
                            dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse;
                        }
                    }
                }
                if (dSSOresult != null)
                {
                    // This check covers both the first fetch and the refetch, whichever last wrote
                    // the fields.
                    if (Util.isNullOrEmptyString(dSSOresult.m_samlToken) ||
                            Util.isNullOrEmptyString(dSSOresult.m_subdomain) ||
                            Util.isNullOrEmptyString(dSSOresult.m_status) ||
                            !dSSOresult.m_status.equalsIgnoreCase(SuccessResult))
                    {
                        Log.e(TAG, "doInBackground : failed to get a valid Saml token!");
                        // A challenge status is rethrown as itself rather than as the generic
                        // invalid response, and the catch below copies it back onto the result.
                        if (dSSOresult.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived)
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesChallengeReceived);
                        // Only the first missing or failing field is logged.
                        if (Util.isNullOrEmptyString(dSSOresult.m_samlToken))
                            Log.e(TAG, "null or empty saml token received from server");
                        else if (Util.isNullOrEmptyString(dSSOresult.m_subdomain))
                            Log.e(TAG, "null or empty subdomain received from server");
                        else if (Util.isNullOrEmptyString(dSSOresult.m_status))
                            Log.e(TAG, "null or empty saml Status received from server");
                        else if (!dSSOresult.m_status.equalsIgnoreCase(SuccessResult))
                            Log.e(TAG, "failed saml Status received from server");

                        throw new DeliveryServicesException(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
                    }

                    Log.d(TAG, "doInBackground:: received received SAML and subdomain");
                    // The token is decoded and parsed again even if it was parsed above, because a
                    // refetch may have replaced it.
                    byte[] decoded = Base64.decode(dSSOresult.m_samlToken, Base64.DEFAULT);
                    InputStream is = new ByteArrayInputStream(decoded);

                    DataSSOResourceParser.parseDataSSOresultXMLforSaml(is, dSSOresult);
                    Log.d(TAG, "obtained Email id");

                    // If the expiry is earlier than now, for example 1000 ms in the past, it is
                    // set to 0 rather than kept.
                    dSSOresult.m_timeStamp = System.currentTimeMillis();
                    if (dSSOresult.m_timeStamp > dSSOresult.m_samlExpiry)
                    {
                        Log.e(TAG, "device and server clock seem to be out of sync. SAML Expiry time recieved : "
                                + DataUtils.millisecToDate(dSSOresult.m_samlExpiry));
                        dSSOresult.m_samlExpiry = 0l;
                    }
                    Log.d(TAG, "SAML TimeStamp : " + DataUtils.millisecToDate(dSSOresult.m_timeStamp));
                }
            }
        }
        catch (ClientProtocolException e)
        {
            // A circular redirect while going through the gateway with URL rewriting is reported
            // as an invalid gateway cookie, and any other protocol error is reported as an IO
            // error.
            Throwable cause = e.getCause();
            if (cause instanceof CircularRedirectException)
            {
                Log.v(TAG, "CircularRedirectException " + " with message " + cause.getLocalizedMessage());
                if (p.dsInfo.agAuthInfo.bUsingAG &&
                        (p.dsInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite))
                    dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
                else
                    dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }
            else
            {
                Log.v(TAG, "Caught ClientProtocolException");
                dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }

            e.printStackTrace();
            dSSOresult.storeException(e);
        }
        catch (IllegalStateException e)
        {
            // The message-passing state error is filed as a generic error, with the exception kept
            // for the failure callback.
            dSSOresult.storeException(e);
            dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }
        catch (SSLException e)
        {
            // This catch must precede the IOException one, which would otherwise take SSL errors.
            dSSOresult.storeException(e);
            dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
        }
        catch (IOException e)
        {
            dSSOresult.storeException(e);
            dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        }
        catch (URISyntaxException e)
        {
            dSSOresult.storeException(e);
            dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
        }
        catch (SAXException e)
        {
            // A parse error after cancellation is dropped without a status or stored exception.
            if (!isCancelled())
            {
                dSSOresult.storeException(e);
                dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
            }
        }
        catch (ParserConfigurationException e)
        {
            dSSOresult.storeException(e);
            dSSOresult.asyncTaskResult = AsyncTaskStatus.StatusParserConfigurationException;
        }
        catch (DeliveryServicesException e)
        {
            // The status chosen at each throw site travels in the exception and becomes the result
            // status.
            dSSOresult.storeException(e);
            dSSOresult.asyncTaskResult = e.getErrorCode();
        }

        // The result object is always returned, filled in or not.
        return dSSOresult;
    }
    /**
     * Called on the UI thread after the background work has finished
     */
    @Override
    protected void onPostExecute(DataSAMLtokenGetTaskResult result)
    {
        // there was no challenge && no exceptions
        if ((null == result.Challenge) && (null == result.exception))
        {
            // Each catch stores its exception, so any failure mapped above takes the failure
            // branch.
            Log.d(TAG, "onPostExecute resources download succeeded");
            // The device id here may come from the params, the database lookup or the
            // registration.
            m_completionCallback.onDataSAMLtokenGetTaskSucceeded(m_deviceId, result, m_profileData);
            return;
        }

        // The failure callback reads the status and stored exception from the result.
        m_completionCallback.onDataSAMLtokenGetTaskFailed(result, m_profileData);

    }
}
