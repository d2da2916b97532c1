/*
 * Runs a background task that points a profile at its WebUI address and tries to sign the user in
 * to WebUI. doInBackground stores the endpoint address, as translated by the gateway URL rewriter,
 * in the profile database. It then either authenticates with the profile's primary token, trading
 * it for a secondary token on an HTTP 401 challenge, or, when no token is held, starts interactive
 * storefront authentication. When storefront authentication later succeeds, its callback stores
 * the new tokens on the profile and starts a fresh WebUILaunchTask with the same params.
 * onPostExecute routes the result status to the completion callback, except status 1, which marks
 * a launch left to the storefront callbacks.
 */
package com.pelvaro.client.pnagent;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.storefront.AuthFromPrimaryToken;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthenticator;
import com.pelvaro.client.authmanager.storefront.WebUIAuthenticator;
import com.pelvaro.client.deliveryservices.endpointservice.EndpointParser;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.xml.sax.SAXException;

public class WebUILaunchTask
        extends IAsyncTask.DefaultDelegate<WebUILaunchParams, Void, WebUILaunchResult>
{
    private static final String TAG = "WebUILaunchTask";
    /**
     * Progress UI handler shared with storefront authentication and with any relaunched task. It
     * receives the cancel hook in onPreExecute and is dismissed when storefront authentication
     * fails or is cancelled.
     */
    private final AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * Receives the outcome of the launch. It is called from onPostExecute for results returned
     * directly, and from the storefront callbacks when authentication finishes later.
     */
    private final WebUILaunchTaskCallback m_completionCallback;

    @Override
    public void onPreExecute(final IAsyncTask<WebUILaunchParams, Void, WebUILaunchResult> task)
    {
        Log.d(TAG, "onPreExecute");
        // Cancelling through the handler stops the running task and then reports cancellation to
        // the completion callback. The meaning of the trailing true is defined by the handler.
        m_asyncTaskEventHandler.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
        {
            @Override
            public void onCancelled()
            {
                Log.d(TAG, "onCancelled");
                task.cancel(true);
                m_completionCallback.onLaunchCancelled();
            }

        }, true);
    }

    public WebUILaunchTask(AsyncTaskEventHandler uiCallback, WebUILaunchTaskCallback completionCallback)
    {
        m_completionCallback = completionCallback;
        m_asyncTaskEventHandler = uiCallback;
    }

    @Override
    public WebUILaunchResult doInBackground(IAsyncTask<WebUILaunchParams, Void, WebUILaunchResult> task,
                                            WebUILaunchParams... taskParams)
    {
        // Only the first parameter is read; a call with no parameters would throw
        // ArrayIndexOutOfBoundsException.
        WebUILaunchParams params = taskParams[0];

        // Write the externally accessible URL to the database (if rewriting is used).
        ProfileDatabase db = params.db;
        ProfileData profileData = params.profileData;
        EndpointParser endpointParser = params.endpointParser;
        int rowId = profileData.getProfileRowId();
        URL url = endpointParser.getWebUIEndpoint().endpointUrl;
        String address;
        try
        {
            // If the rewriter throws MalformedURLException, the untranslated endpoint address is
            // stored instead.
            URL internalURL = params.agInfo.urlRewriter.translateUrl(url);
            address = internalURL.toExternalForm();
        }
        catch (MalformedURLException e)
        {
            address = url.toExternalForm();
            e.printStackTrace();
        }
        // Configuration is marked completed whatever the update returns. Only a true return clears
        // this row's cached and MAM application lists and marks cached app data unsafe to read.
        boolean status = db.updateProfileAddress(rowId, 5, address, -1);
        db.setConfigurationCompleted(rowId, true);
        if (status == true)
        {
            db.setSafeToReadCachedAppData(rowId, false);
            db.removeAllApplicationsForProfile(rowId);
            db.removeAllMAMApplicationsForProfile(rowId);
        }

        WebUILaunchResult result = new WebUILaunchResult();

        // An empty token string is treated like a missing one and sends the launch down the
        // storefront route.
        RequestTokenResponse primaryToken = profileData.m_dsInfo.primaryToken;
        if (primaryToken != null && !Util.isEmpty(primaryToken.getToken()))
        {
            // Try to authenticate with WebUI using the primary token, if one is available.
            HttpResponse response = WebUIAuthenticator.authenticateWithWebUIAuth(
                    profileData.m_httpClient, endpointParser.getWebUIAuthEndpoint(),
                    profileData.m_dsInfo.primaryToken);

            // Cookies are read back from the shared client's cookie store after the request and
            // flattened to "name=value;" strings. For example, a cookie named A with value b
            // becomes "A=b;".
            List<Cookie> cookies = profileData.m_httpClient.getCookieStore().getCookies();
            ArrayList<String> cookiePairs = new ArrayList<String>();
            for (Cookie c : cookies)
            {
                cookiePairs.add(c.getName() + "=" + c.getValue() + ";");
            }

            result.response = response;
            result.cookiePairs = cookiePairs;
            result.rowId = rowId;
            // A null response gets status 10, the same code used when the secondary-token attempt
            // fails.
            if (response == null)
            {
                result.status = 10;
            }
            else
            {
                // Only HTTP 200 and 401 change the status; any other code leaves it as the
                // WebUILaunchResult constructor set it.
                switch (response.getStatusLine().getStatusCode())
                {
                case 200:
                    result.status = 0;
                    break;
                case 401:
                    // Status 10 is set first, so it remains the result if the secondary token
                    // comes back invalid and no second request is made.
                    result.status = 10;
                    CitrixAuthChallenge challenge;
                    try
                    {
                        // Parse failures map to 1001 for DeliveryServicesException and to 1002
                        // when the auth endpoint URL is not a valid URI. break leaves the switch
                        // with response, cookies and rowId already filled in.
                        challenge = CitrixAuthChallenge.Parse(response,
                                new URI(endpointParser.getWebUIAuthEndpoint().endpointUrl.toExternalForm()));
                    }
                    catch (DeliveryServicesException e)
                    {
                        e.printStackTrace();
                        result.status = 1001;
                        result.exception = e;
                        break;
                    }
                    catch (URISyntaxException e)
                    {
                        e.printStackTrace();
                        result.status = 1002;
                        result.exception = e;
                        break;
                    }
                    try
                    {
                        // Exchanges the primary token for a secondary token that answers the
                        // parsed challenge. It uses the token manager, the gateway info and the
                        // device id.
                        RequestTokenResponse secondaryToken = AuthFromPrimaryToken.getSecondaryToken(challenge,
                                profileData.m_dsInfo.primaryToken, profileData.m_dsInfo.tokenManager, params.agInfo,
                                profileData.m_dsInfo.deviceMgmtInfo.deviceId, profileData.m_httpClient);
                        if (secondaryToken.isValid())
                        {
                            response = WebUIAuthenticator.authenticateWithWebUIAuth(
                                    profileData.m_httpClient, endpointParser.getWebUIAuthEndpoint(),
                                    secondaryToken);
                            // New cookies are appended to the same list, so cookiePairs holds
                            // entries from both requests.
                            cookies = profileData.m_httpClient.getCookieStore().getCookies();
                            for (Cookie c : cookies)
                            {
                                cookiePairs.add(c.getName() + "=" + c.getValue() + ";");
                            }
                            result.response = response;
                            // Success now depends only on the second request returning 200.
                            if (response == null || response.getStatusLine().getStatusCode() != 200)
                            {
                                result.status = 10;
                            }
                            else
                            {
                                result.status = 0;
                            }
                        }
                    }
                    catch (XPathExpressionException e)
                    {
                        // Exceptions from the exchange map as follows: XPath gives 2001,
                        // Transformer and ParserConfiguration give 2002, and IO, SAX and
                        // DeliveryServices give 20.
                        e.printStackTrace();
                        result.status = 2001;
                        result.exception = e;
                        break;
                    }
                    catch (TransformerException e)
                    {
                        e.printStackTrace();
                        result.status = 2002;
                        result.exception = e;
                        break;
                    }
                    catch (ParserConfigurationException e)
                    {
                        e.printStackTrace();
                        result.status = 2002;
                        result.exception = e;
                        break;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        result.status = 20;
                        result.exception = e;
                        break;
                    }
                    catch (SAXException e)
                    {
                        e.printStackTrace();
                        result.status = 20;
                        result.exception = e;
                        break;
                    }
                    catch (DeliveryServicesException e)
                    {
                        e.printStackTrace();
                        result.status = 20;
                        result.exception = e;
                        break;
                    }
                // Reached by codes other than 200 and 401, and by fall-through from a 401 that
                // finished without an exception. Both leave result as already set.
                default:
                }
            }
        }
        else
        {
            // Go down the route of requiring a storefront challenge.
            WebUILaunchResult l = handleUnauthenticatedWebUILaunch(params);
            // A null return means storefront authentication was started and will report through
            // its own callbacks.
            if (l != null)
            {
                result = l;
            }
            else
            {
                // Storefront authentication is in progress and relaunches on completion.
                result.response = null;
                // Status 1 is ignored by onPostExecute, so the completion callback is left to the
                // storefront callbacks.
                result.status = 1;
                result.exception = null;
                result.rowId = rowId;
                result.cookiePairs = null;
            }
        }

        return result;
    }

    /**
     * Sends the WebUI auth request with the profile's primary token, which on this path is null or
     * empty, expecting a challenge in reply. It parses the challenge and passes it to
     * handleStorefrontChallenge. It returns a failure result, or null when storefront
     * authentication has begun.
     */
    private WebUILaunchResult handleUnauthenticatedWebUILaunch(WebUILaunchParams params)
    {
        ProfileData profileData = params.profileData;
        EndpointParser endpointParser = params.endpointParser;

        WebUILaunchResult result = new WebUILaunchResult();
        URL url = endpointParser.getWebUIAuthEndpoint().endpointUrl;

        HttpResponse response = WebUIAuthenticator.authenticateWithWebUIAuth(
                profileData.m_httpClient, endpointParser.getWebUIAuthEndpoint(),
                profileData.m_dsInfo.primaryToken);

        // No response means there is no challenge to parse, so the result is reported as status
        // 10.
        if (response == null)
        {
            result.status = 10;
            result.rowId = profileData.getProfileRowId();
            result.cookiePairs = null;
            result.exception = null;
            result.response = null;
        }
        else
        {
            CitrixAuthChallenge challenge;
            try
            {
                challenge = CitrixAuthChallenge.Parse(response, new URI(url.toExternalForm()));
            }
            catch (DeliveryServicesException e)
            {
                e.printStackTrace();
                result.status = 1001;
                result.exception = e;
                return result;
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
                result.status = 1002;
                result.exception = e;
                return result;
            }
            result = handleStorefrontChallenge(params, challenge);
        }

        return result;
    }

    @Override
    public void onPostExecute(IAsyncTask<WebUILaunchParams, Void, WebUILaunchResult> task,
                              WebUILaunchResult result)
    {
        // 0 reports success and 1 stays silent because storefront callbacks will report. Every
        // other status, including 10, 20, the 1000s, 2000s and 3002, goes to onLaunchFailed.
        switch (result.status)
        {
        case 0:
            m_completionCallback.onLaunchSucceeded(result);
            break;
        case 1:
            break;
        default:
            m_completionCallback.onLaunchFailed(result);
            break;
        }
    }

    /**
     * An "invalidAudience" challenge fails at once with status 2003 and rowId set. Any other
     * reason starts asynchronous storefront authentication with the stored credentials, and the
     * method returns null.
     */
    private WebUILaunchResult handleStorefrontChallenge(final WebUILaunchParams params,
                                                        CitrixAuthChallenge authChallenge)
    {
        final ProfileData m_profileData = params.profileData;
        final HttpClientHelper.IExtendedHttpClient m_httpClient = m_profileData.m_httpClient;
        WebUILaunchResult result;
        String reason = authChallenge.getReason();

        Log.d(TAG, "Received storefront challenge reason = " + reason);

        if ("invalidAudience".equals(reason))
        {
            result = new WebUILaunchResult();
            result.status = 2003;
            result.exception = null;
            result.response = null;
            result.cookiePairs = null;
            result.rowId = m_profileData.getProfileRowId();
        }
        else
        {
            // Build a map to hold the credentials.
            Map<String, String> authCredentials = new HashMap<String, String>(2);
            // Add the username and domain.
            if (!TextUtils.isEmpty(m_profileData.m_userName))
            {
                // Separate out domain, if supplied.
                if (!TextUtils.isEmpty(m_profileData.m_domain))
                {
                    // With multi-domain configured, a username already containing "@", such as
                    // "user1@realm", is sent unchanged and no domain entry is added.
                    if (ReceiverConfigManager.getConfig().GetMultiDomain()
                            && m_profileData.m_userName.contains("@"))
                    {
                        authCredentials.put("username", m_profileData.m_userName);
                    }
                    else
                    {

                        authCredentials.put(
                                "username",
                                m_profileData.m_domain.concat("\\").concat(m_profileData.m_userName));

                        authCredentials.put("domain", m_profileData.m_domain);
                    }
                }
                else
                {
                    authCredentials.put("username", m_profileData.m_userName);
                }
            }
            // Add the password.
            if (m_profileData.m_password != null)
            {
                // Only a null password is skipped; an empty one is still added.
                authCredentials.put("password", new String(m_profileData.m_password));
            }

            StorefrontAuthenticator.authenticateWithStorefront(m_profileData, m_httpClient, authChallenge,
                    authCredentials, params.m_activity, m_asyncTaskEventHandler, new StorefrontAuthenticator.StorefrontAuthCallback()
            {
                @Override
                public void onStorefrontAuthSucceeded(ProfileData profileData, StorefrontAuthResult authResult)
                {
                    // Both tokens are stored on the shared ProfileData before the check, so a
                    // relaunch reads them from params.profileData.
                    profileData.m_dsInfo.primaryToken = authResult.primaryToken;
                    profileData.m_dsInfo.accountServiceToken = authResult.secondaryToken;

                    // A success without a primary token is reported as failure 3002.
                    if (profileData.m_dsInfo.primaryToken == null)
                    {
                        onStorefrontAuthFailed(profileData, authResult);
                        return;
                    }

                    // Starts a new task with the same params. With a non-empty primary token now
                    // stored, it takes the token path instead of returning to storefront
                    // authentication.
                    launchWebUi(params);
                }

                @Override
                public void onStorefrontAuthFailed(ProfileData profileData, StorefrontAuthResult authResult)
                {
                    // This task already returned status 1, so failure must be reported here. The
                    // progress UI is dismissed first.
                    m_asyncTaskEventHandler.dismiss();

                    WebUILaunchResult result = new WebUILaunchResult();
                    result.exception = null;
                    result.cookiePairs = null;
                    result.rowId = profileData.getProfileRowId();
                    result.response = null;
                    // rowId comes from the callback's profile; the result carries no exception,
                    // response or cookies.
                    result.status = 3002;

                    m_completionCallback.onLaunchFailed(result);
                }

                @Override
                public void onStorefrontAuthCancelled(ProfileData profileData)
                {
                    m_asyncTaskEventHandler.dismiss();

                    // Cancellation during storefront authentication reaches the completion
                    // callback without going through onPostExecute.
                    m_completionCallback.onLaunchCancelled();
                }
            }, false);
            // Null tells handleUnauthenticatedWebUILaunch, and through it doInBackground, that the
            // outcome is pending.
            result = null;
        }

        return result;
    }

    private void launchWebUi(WebUILaunchParams params)
    {
        // Create the task and execute it.
        WebUILaunchTask asyncTask = new WebUILaunchTask(m_asyncTaskEventHandler, m_completionCallback);
        // The new instance shares the event handler and completion callback, so its outcome
        // reaches the same listener; its log tag prefix is "Validator.".
        DelegatingAsyncTask.create(asyncTask, IAsyncTask.Impl.getTaskLogger("Validator."))
                .execute(params);
    }
}
