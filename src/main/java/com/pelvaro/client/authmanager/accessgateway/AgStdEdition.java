/*
 * Authenticates a client against an Access Gateway Standard Edition server over HTTPS and, on
 * success, returns the path of the PNAgent config.xml. authenticate resolves the address, builds
 * the shared request headers and runs performAuthentication, which GETs the root page, rejects
 * pre-authentication pages, POSTs the credentials and decides the outcome from the net6 cookies in
 * the reply. When only the user-session cookie comes back, the reply is parsed as a next-tokencode
 * or new-PIN form; the handlers prompt the user through the callback and report whether the whole
 * login should run again from the root page. The callback, socket factory, headers and
 * authentication data are held in inherited fields that every request and handler reads.
 */
package com.pelvaro.client.authmanager.accessgateway;

import android.util.Log;

import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultStdEdition;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/** Provides authentication functionality for Access Gateway Standard Edition (NetScaler).
 * 
 * Detects pre-authentication pages and handles RSA new PIN and next tokencode challenges.
 * 
 */
public class AgStdEdition
    extends AccessGateway
{
    /**
     * Cookie names looked up by getCookies; a login counts as complete only when both are present.
     */
    public static final String NET6_COOKIE = "net6_cookie";
    public static final String NET6_USER_SESSION_COOKIE = "net6_user_session";

    @Override
    public AgAuthResult authenticate(HttpClient httpClient, SSLSocketFactory socketFactory,
            AuthenticationTarget stopPoint, GatewayUserInputCallbackHandler pinTokencodeCallback)
        throws DeliveryServicesException
    {
        String tag = "authenticate";
        Log.v(tag, "AGSE entry");

        boolean bContinue = true;
        // Stored in fields because the challenge handlers and the HTTPS helpers read them later,
        // so they must be set before performAuthentication runs.
        m_userInputCallback = pinTokencodeCallback;
        m_sslSocketFactory = socketFactory;
        AgAuthResultStdEdition authResult = new AgAuthResultStdEdition();
        try
        {
            // A malformed address skips the whole network phase, and the result carries
            // StatusInvalidAddress.
            resolveAddressAndPath();
        }
        catch (MalformedURLException e)
        {
            Log.v(tag, "Caught MalformedURLException");
            e.printStackTrace();
            bContinue = false;
            authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
        }

        if (bContinue)
        {
            try
            {
                // Built once and reused by every GET and POST in the loop, including the challenge
                // replies.
                m_basicHeaders = AccessGatewaySupport.getBasicHeaders(stopPoint, m_address);
                performAuthentication(authResult);
            }
            catch (MalformedURLException e1)
            {
                authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
                e1.printStackTrace();
            }
            catch (IOException e)
            {
                authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
                e.printStackTrace();
            }
        }

        // set PNA web site path after authentication
        if (AsyncTaskStatus.StatusSuccess == authResult.getTaskResult())
        {
            if (m_userConfigXmlPath.equals(""))
            {
                // set to default
                authResult.setConfigXmlPath(m_address + "/citrix/pnagent/config.xml");
            }
            else
            {
                authResult.setConfigXmlPath(m_address + m_userConfigXmlPath);
            }
            Log.v(tag, "configXmlPath = " + authResult.getConfigXmlPath());
        }

        return authResult;
    }

    @Override
    public void clearSessionState(AgAuthResult authResult)
    {
        // nothing to do here as there is no explicit session state being stored
    }

    /**
     * Runs the login as a loop, and every pass starts again at the root page. A pass ends the loop
     * unless a challenge handler or the field swap asks for a restart. The status written last in
     * authResult is the outcome.
     */
    private void performAuthentication(AgAuthResultStdEdition authResult)
        throws IOException
    {
        String tag = "performAuthentication";
        // this is set to true to prevent swapping the primary and secondary fields twice.
        boolean bSwapped = false;
        // authentication starts over from the root page whenever bRestartAuthn is set
        boolean bRestartAuthn = false;
        // Each pass clears the cookies first, so a restarted login never reuses session cookies
        // from an earlier pass.
        do
        {
            bRestartAuthn = false;
            try
            {
                authResult.clearCookies();
                Log.v(tag, "Perfoming HTTPS GET OF ROOOT");
                HttpsURLConnection connection = httpsGet("/", m_basicHeaders, null);
                int httpResponseCode = connection.getResponseCode();
                if (httpResponseCode == HttpURLConnection.HTTP_OK)
                {
                    Log.v(tag, "HTTPS GET returned 200 status code - looking for pre-auth page");
                    // A root page whose scripts mention prescan ends the login with
                    // StatusAGPreAuthEnabled before any credentials are sent.
                    if (!isPreAuthPage(connection))
                    {
                        Log.v(tag, "performing HTTPS POST to " + m_address);
                        connection = httpsPost(null, m_authnData.getHttpLoginString(0),
                                m_basicHeaders, null);

                        httpResponseCode = connection.getResponseCode();

                        if (HttpURLConnection.HTTP_OK == httpResponseCode)
                        {
                            Log.v(tag, "HTTPS POST returned 200 OK, looking for cookies....");
                            // Reads the two net6 cookies from the POST reply into authResult; the
                            // branches below test only those two values.
                            getCookies(connection, authResult);
                            if (null != authResult.get_net6_cookie()
                                    && null != authResult.get_net6_user_session())
                            {
                                Log.v(tag,
                                        "Authentication successful - received net6_cookie and net6_user_session");
                                authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
                            }
                            else if (null == authResult.get_net6_cookie()
                                    && null != authResult.get_net6_user_session())
                            {
                                // Only auth modes 2 and 3 accept a challenge form; any other mode
                                // treats a partial session as an unexpected response.
                                if (3 == m_agAuthMode || 2 == m_agAuthMode)
                                {
                                    Log.v(tag,
                                            "Partial authentication -- looks like a form was returned - processing form");
                                    bRestartAuthn = processServerChallenge(connection, authResult);
                                }
                                else
                                {
                                    Log.v(tag,
                                            "Partial authentication when RSA not in use - bad state, failing");
                                    authResult
                                            .setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
                                }

                            }
                            else if (3 == m_agAuthMode && !bSwapped)
                            {
                                Log.v(tag,
                                        "Swapping primary and secondary auth for AGSE - might be a misconfigured gateway");
                                ((AgRsaDomainAuthnData) m_authnData).swapPrimaryAndSecondaryFields();
                                bSwapped = true;
                                bRestartAuthn = true;
                            }
                            else
                            {
                                Log.v(tag,
                                        "Cookies not returned - failing with auth failed");
                                authResult
                                        .setTaskResult(AsyncTaskStatus.StatusAGAuthenticationFailed);
                            }
                        }
                        else
                        {
                            Log.v(tag, "POST of credentials returned status code "
                                    + httpResponseCode + " invalid credentials");
                            authResult.setTaskResult(AsyncTaskStatus.StatusAGAuthenticationFailed);
                        }
                    }
                    else
                    {
                        Log.v(tag, "Detected pre-auth is in use");
                        authResult.setTaskResult(AsyncTaskStatus.StatusAGPreAuthEnabled);
                    }
                }
                else
                {
                    Log.v(tag, "HTTPS GET OF ROOT returned response code " + httpResponseCode);
                    authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
                }

            }
            catch (ProtocolException e)
            {
                Log.v(tag, "Caught ProtocolException");
                authResult.setTaskResult(AsyncTaskStatus.StatusProtocolException);
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                Log.v(tag, "Caught UnsupportedEncodingException");
                authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
                e.printStackTrace();
            }
        }
        while (bRestartAuthn == true);
    }

    /**
     * Reads the challenge form from the POST reply and hands it to the matching handler. Parse and
     * I/O errors become a status, never an exception, and the return value tells
     * performAuthentication whether to restart from the root page.
     */
    private boolean processServerChallenge(HttpsURLConnection connection, AgAuthResultStdEdition authResult)
    {
        boolean bRestartAuthn = false;
        String tag = "startAgSeFormProcessing";
        try
        {
            // These values must match the codes returned by determineResponseType; 0 there falls
            // to the default branch.
            final int NEXT_TOKENCODE_REQUEST = 2;
            final int NEW_PIN_REQUEST = 1;
            int responseType = determineResponseType(connection);
            switch (responseType)
            {
                case NEXT_TOKENCODE_REQUEST:
                    Log.v(tag, "Detected next tokencode request page");
                    bRestartAuthn = handleNextTokencodeRequest(authResult);
                    break;
                case NEW_PIN_REQUEST:
                    Log.v(tag, "Detected new PIN request page");
                    bRestartAuthn = handleNewPinRequest(authResult);
                    break;
                default:
                    Log.v(tag, "This is neither a next tokencode nor a new PIN request - failing");
                    authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
            }

        }
        catch (ParserException e)
        {
            e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusAGUnexpectedResponse);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusInvalidAddress);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            authResult.setTaskResult(AsyncTaskStatus.StatusIOException);
        }

        return bRestartAuthn;
    }

    /**
     * Parses the reply to a new-PIN POST. Success is recognised only by the exact, case-sensitive
     * script text below, so different spacing or casing in the page counts as a rejected PIN.
     */
    private boolean isPinChangedSuccessfullyPage(HttpURLConnection connection)
        throws ParserException
    {
        boolean bPinChanged = false;

        Parser parser = new Parser(connection);
        parser.setEncoding("UTF-8");
        NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(ScriptTag.class));
        int length = nodes.size();
        for (int i = 0; i < length; i++)
        {
            ScriptTag nxtScriptTag = (ScriptTag) nodes.elementAt(i);
            if (nxtScriptTag.getScriptCode().contains("var PIN_change_succeeded = true"))
            {
                bPinChanged = true;
                break;
            }
        }

        return bPinChanged;
    }

    /**
     * The first input named next_token or verify_next_token gives 2, and the first named pin or
     * verify_pin gives 1. The loop stops at the first match, so a form with inputs user, pin,
     * verify_pin returns 1 at its second input. A form with none of these names returns 0.
     */
    private int determineResponseType(HttpsURLConnection connection)
        throws ParserException
    {
        int responseType = 0;

        Parser parser = new Parser(connection);
        NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(InputTag.class));
        int length = nodes.size();
        for (int i = 0; i < length && 0 == responseType; i++)
        {
            InputTag nxtInputTag = (InputTag) nodes.elementAt(i);
            // Name matching ignores case; an input with no name attribute matches neither test.
            String nxtInputName = nxtInputTag.getAttribute("name");
            if ("next_token".equalsIgnoreCase(nxtInputName)
                    || "verify_next_token".equalsIgnoreCase(nxtInputName))
            {
                Log.v("determineResponseType", "Detected next tokencode request");
                responseType = 2;
            }
            else if ("pin".equalsIgnoreCase(nxtInputName)
                    || "verify_pin".equalsIgnoreCase(nxtInputName))
            {
                Log.v("determineResponseType", "Detected new pin page");
                responseType = 1;
            }
        }

        return responseType;
    }

    /**
     * Restart is the default, so a non-200 reply or a reply still missing a cookie sends the login
     * back to the root page. Only full success or a cancelled dialog stops the loop.
     */
    private boolean handleNextTokencodeRequest(AgAuthResultStdEdition authResult)
        throws MalformedURLException, IOException
    {
        String tag = "handleNextTokencodeRequest";
        boolean bRestartAuthn = true;
        // Taken before the POST so the tokencode reply goes out with the session cookies already
        // held in authResult from the partial-authentication response.
        CookieKeyValuePair[] sessionCookie = authResult.getCookies();

        if (m_userInputCallback.displayNextTokencodeDialog())
        {
            String nextTokencode = m_userInputCallback.getNextTokencode();
            // The same tokencode fills both the next_token and verify_next_token fields.
            char[] newTokencodeString = buildNextTokencodeString(nextTokencode);
            HttpsURLConnection connection = httpsPost(null, newTokencodeString, m_basicHeaders,
                    sessionCookie);
            int httpResponseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == httpResponseCode)
            {
                Log.v(tag, "POST of new tokencode returned 200 OK response code");
                getCookies(connection, authResult);
                if (null != authResult.get_net6_cookie()
                        && null != authResult.get_net6_user_session())
                {
                    Log.v(tag, "Authentication succeeded after next tokencode request");
                    authResult.setTaskResult(AsyncTaskStatus.StatusSuccess);
                    bRestartAuthn = false;
                }
                else
                {
                    Log.v(tag,
                            "Not all cookies were returned-expecting all cookies by this stage");
                }
            }
            else
            {
                Log.v(tag, "POST of new tokencode returned invalid response of " + httpResponseCode
                        + " restarting authn");
            }
        }
        else
        // user cancelled dialog
        {
            Log.v("handleNextTokencodeRequest", "User cancelled dialog");
            // Cancelling here takes its status from the callback, unlike the new-PIN path, which
            // always sets StatusUserCancelled.
            authResult.setTaskResult(m_userInputCallback.getAuthTaskResult());
            bRestartAuthn = false;
        }
        return bRestartAuthn;
    }

    /**
     * Prompts for the tokencode that follows a PIN change and keeps it in the authentication data
     * so the restarted login can send it. Any data object that is not an AgRsaAuthnData is cast to
     * AgRsaDomainAuthnData.
     */
    private boolean getNextTokencodeAfterPinChangedSuccessfully(AgAuthResultStdEdition authResult)
    {
        String tag = "handleNextTokencodeAfterPinChange";
        boolean bRestartAuth = false;
        if (m_userInputCallback.displayPinChangedSuccessfullyNextTokencodeDialog())
        {
            String nextTokenCode = m_userInputCallback.getNextTokencode();
            // store the new tokencode in the authentication data used when authentication restarts
            if (m_authnData instanceof AgRsaAuthnData)
            {
                ((AgRsaAuthnData) m_authnData).setTokenCode(nextTokenCode);
            }
            else
            {
                ((AgRsaDomainAuthnData) m_authnData).setTokenCode(nextTokenCode);
            }
            Log.v(tag, "Got next tokencode will restart login process with new tokencode");
            bRestartAuth = true;
        }
        else
        {
            Log.v(tag, "User cancelled dialog - ending");
            authResult.setTaskResult(AsyncTaskStatus.StatusUserCancelled);
        }

        return bRestartAuth;
    }

    private boolean handleNewPinRequest(AgAuthResultStdEdition authResult)
        throws MalformedURLException, IOException, ParserException
    {
        /*
         * After the PIN has been changed successfully, the next tokencode is requested from the
         * user and the authentication process is restarted.
         */

        boolean bRestartAuthentication = false;

        String tag = "handleNewPinRequest";
        // Same cookie handling as the tokencode handler: the PIN POST carries the cookies held in
        // authResult from the partial-authentication reply.
        CookieKeyValuePair[] sessionCookie = authResult.getCookies();

        if (m_userInputCallback.displayNewPinDialog())
        {
            char[] newPin = m_userInputCallback.getNewPin();
            char[] newPinSubmitString = buildNewPinString(newPin);
            HttpsURLConnection connection = httpsPost(null, newPinSubmitString, m_basicHeaders,
                    sessionCookie);
            int httpResponseCode = connection.getResponseCode();
            // A non-200 reply to the PIN POST sets no status here and returns false, so the loop
            // ends with whatever status authResult already holds.
            if (HttpURLConnection.HTTP_OK == httpResponseCode)
            {
                Log.v(tag,
                        "Received 200 OK response code from post of new PIN - checking to see whether PIN was successfully changed");

                if (isPinChangedSuccessfullyPage(connection))
                {
                    Log.v(tag,
                            "PIN was successfully changed - now need to get the next tokencode and relogin");
                    bRestartAuthentication = getNextTokencodeAfterPinChangedSuccessfully(authResult);

                }
                else
                {
                    // A rejected PIN restarts the login from the root page; the gateway is then
                    // expected to ask for a new PIN again.
                    Log.v(tag, "NEW PIN was not accepted - failing - trying again");
                    bRestartAuthentication = true;
                }
            }
        }
        else
        // user cancelled dialog
        {
            Log.v("handleNewPinRequest", "User cancelled dialog");
            authResult.setTaskResult(AsyncTaskStatus.StatusUserCancelled);
        }

        return bRestartAuthentication;
    }

    /**
     * Builds the form body for a new PIN, sending the PIN as both pin and verify_pin. The PIN is
     * inserted as is, without URL encoding; for PIN 1234 the body ends in
     * pin=1234&verify_pin=1234&bgLogin=Log+On.
     */
    private char[] buildNewPinString(char[] newPin)
    {
        String newPinAsString = new String(newPin);
        String newPinString = "LoginType=Explicit&partial_authentication_cookie=&pin=%s&verify_pin=%s&bgLogin=Log+On";
        return String.format(newPinString, newPinAsString, newPinAsString).toCharArray();
    }

    /**
     * Same layout as the PIN body, with the tokencode in both next_token and verify_next_token,
     * also inserted without URL encoding.
     */
    private char[] buildNextTokencodeString(String nextTokencode)
    {
        String nextTokencodeString = "LoginType=Explicit&partial_authentication_cookie=&next_token=%s&verify_next_token=%s&bgLogin=Log+On";
        return String.format(nextTokencodeString, nextTokencode, nextTokencode).toCharArray();
    }

    /**
     * Scans the root page scripts for prescan in any case, so PreScan also matches. A parse
     * failure is only logged and counted as no pre-auth page, so the credentials POST still
     * happens.
     */
    private boolean isPreAuthPage(HttpsURLConnection connection)
    {
        boolean bResult = false;
        try
        {
            Parser parser = new Parser(connection);
            parser.setEncoding("UTF-8");
            NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(ScriptTag.class));
            int length = nodes.size();
            for (int i = 0; i < length && !bResult; i++)
            {
                ScriptTag nxtScriptTag = (ScriptTag) nodes.elementAt(i);
                String scriptString = nxtScriptTag.getScriptCode();
                if (scriptString.toLowerCase().contains("prescan"))
                {
                    bResult = true;
                }
            }
        }
        catch (ParserException e)
        {
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * The array order sets which value goes where: index 0 is stored as net6_cookie and index 1 as
     * net6_user_session. The callers treat a null value as a cookie missing from the reply.
     */
    private void getCookies(HttpsURLConnection connection, AgAuthResultStdEdition authResult)
    {
        CookieKeyValuePair[] cookieData = new CookieKeyValuePair[] { new CookieKeyValuePair(
                NET6_COOKIE), new CookieKeyValuePair(NET6_USER_SESSION_COOKIE) };
        HttpHelper.getNamedCookies(connection, cookieData);
        authResult.set_net6_cookie(cookieData[0]);
        authResult.set_net6_user_session(cookieData[1]);
    }

}
