/*
 * Logs in to a gateway over HTTPS and returns a result object carrying a status and two session
 * cookies. authenticate stores the socket factory and user-input callback, resolves the address,
 * then hands off to performAuthentication. That method loops: each pass fetches the root page,
 * stops if a pre-auth scan script is found, posts the login string and sorts the outcome by which
 * of the two cookies came back. A partial result in auth modes 2 or 3 makes it parse the returned
 * form and prompt through the callback for a new PIN or next tokencode; the handler's return value
 * decides whether a fresh pass starts from the root GET.
 */
package com.pelvaro.client.accessgateway;

import android.util.Log;

import com.pelvaro.client.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResult.AgAuthTaskResult;
import com.pelvaro.client.accessgateway.authentication.AgAuthResultStdEdition;
import com.pelvaro.client.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.client.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Relies on inherited state (m_address, m_authnData, m_agAuthMode, m_userConfigXmlPath) and the
 * inherited httpsGet, httpsPost and getCookies helpers; the session fields set in authenticate are
 * read later by the challenge handlers.
 */
public class AgStdEdition extends AccessGateway
{
    //
    // Constants.
    //
    public static final String CONFIGXMLPATH           = "/Citrix/pnagent/config.xml";
    /**
     * The two cookie names looked up after each credential post; success needs both present, and
     * getting only the user-session one means a further challenge is pending.
     */
    public static final String NET6_COOKIE             = "net6_cookie";
    public static final String NET6_USER_SESSION_COOKIE= "net6_user_session";

    //
    // Methods.
    //
    @Override
    public AgAuthResult authenticate(SSLSocketFactory factory,
                                     GatewayUserInputCallbackHandler pinTokencodeUserInputCallback)
    {
        String method = "authenticate";

        Log.v(method, "AGSE entry");

        //
        // Initialize session state.
        //
        m_sslSocketFactory  = factory;
        // Kept in a field because the PIN and tokencode handlers, several calls down, show their
        // dialogs through it.
        m_userInputCallback = pinTokencodeUserInputCallback;

        // Gates the login step so it runs only when the address resolved without error.
        boolean bContinue = true;

        AgAuthResultStdEdition authResult = new AgAuthResultStdEdition();

        try
        {
            // A MalformedURLException here skips authentication entirely and reports an invalid
            // address.
            resolveAddressAndPath();
        }
        catch (MalformedURLException e)
        {
            Log.v(method, "Caught MalformedURLException");
            e.printStackTrace();

            bContinue = false;
            authResult.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
        }

        if (bContinue)
        {
            try
            {
                // ProtocolException and UnsupportedEncodingException are already mapped inside
                // performAuthentication, so only other IOExceptions reach the catch below.
                performAuthentication(authResult);
            }
            catch (MalformedURLException e)
            {
                authResult.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
                e.printStackTrace();
            }
            catch (IOException e)
            {
                authResult.setTaskResult(AgAuthTaskResult.StatusIoException);
                e.printStackTrace();
            }
        }

        // The config XML path is filled in only on success; every other status leaves it unset.
        if (AgAuthTaskResult.StatusSuccess == authResult.getTaskResult())
        {
            // An empty user-configured path selects the default constant; for example with address
            // A the result is A + "/Citrix/pnagent/config.xml". A null m_userConfigXmlPath would
            // throw here, so it must be non-null.
            if (m_userConfigXmlPath.equals(""))
            {
                authResult.setConfigXmlPath(m_address + CONFIGXMLPATH);
            }
            else
            {
                //
                // Assumes that the user-configured path starts with '/'.
                //
                authResult.setConfigXmlPath(m_address + m_userConfigXmlPath);
            }

            Log.v(method, "configXmlPath = " + authResult.getConfigXmlPath());
        }

        return authResult;
    }

    /**
     * Runs one login attempt per loop pass. Any path that only sets a status ends the loop, and a
     * pass repeats only when bRestartAuthn is set true by a challenge handler or by the one-time
     * field swap.
     */
    private void performAuthentication(AgAuthResultStdEdition authResult) throws IOException
    {
        String method = "performAuthentication";

        boolean bRestartAuthn   = false;
        HttpsURLConnection con  = null;
        int responseCode        = 500;
        // Limits the primary/secondary field swap to one retry, so a second plain failure in mode
        // 3 reports authentication failed instead of looping forever.
        boolean bSwapped        = false;

        do
        {
            // Reset at the start of each pass so that a restart requested earlier does not carry
            // over into this one.
            bRestartAuthn = false;

            try
            {
                //
                // Clear any cookies left over from a previous pass.
                //
                authResult.clearCookies();

                //
                // Perform HTTP GET of root.
                //
                Log.v(method, "Perfoming HTTPS GET OF ROOOT");
                // Fetches the root page with no cookies; its body is read by isPreAuthPage before
                // the credential post.
                con = httpsGet("/", null);

                responseCode = con.getResponseCode();

                // Any status other than 200 ends the loop at once, because break leaves the
                // do-while without checking bRestartAuthn.
                if (responseCode != 200)
                {
                    Log.v(method, "HTTPS GET OF ROOT returned response code " + responseCode);
                    authResult.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
                    break;
                }

                Log.v(method, "HTTPS GET returned 200 status code - looking for pre-auth page");

                // A page whose scripts mention a prescan cannot be completed here, so the attempt
                // stops with the pre-auth status.
                if (isPreAuthPage(con))
                {
                    Log.v(method, "Detected pre-auth is in use");
                    authResult.setTaskResult(AgAuthTaskResult.StatusPreAuthEnabled);
                    break;
                }
                else
                {
                    Log.v(method, "performing HTTPS POST to " + m_address);
                    // Replaces the GET connection with a POST of the login string from
                    // m_authnData, sent without cookies.
                    con = httpsPost(null, m_authnData.getHttpLoginString(0), null);
                    responseCode        = con.getResponseCode();

                    if (200 == responseCode)
                    {
                        //
                        // POST was succesful.
                        //
                        Log.v(method, "HTTPS POST returned 200 OK, looking for cookies....");

                        // Overwrites both cookie fields of authResult with this response's values,
                        // null where a cookie is absent.
                        getCookies(con, authResult);

                        // Three outcomes: both cookies mean success, only the user-session cookie
                        // means a challenge form, and any other mix (including net6_cookie alone)
                        // counts as a failure.
                        if ((authResult.get_net6_cookie() != null) && (authResult.get_net6_user_session() != null))
                        {
                            //
                            // Authentication succeeded.
                            //
                            Log.v(method, "Authentication successful - received net6_cookie and net6_user_session");
                            authResult.setTaskResult(AgAuthTaskResult.StatusSuccess);
                        }
                        else if ((authResult.get_net6_cookie() == null) && (authResult.get_net6_user_session() != null))
                        {
                            //
                            // First request in RSA handshake - process token.
                            //
                            if ((m_agAuthMode == 3) || (m_agAuthMode == 2))
                            {
                                //
                                // Partial authentication - process the returned form.
                                //
                                Log.v(method, "Partial authentication -- looks like a form was returned - processing form");
                                // The returned flag decides whether the whole sequence, including
                                // the cookie clear and root GET, is repeated after the PIN or
                                // tokencode step.
                                bRestartAuthn = processServerChallenge(con, authResult);
                            }
                            else
                            {
                                Log.v(method, "Partial authentication when RSA not in use - bad state, failing");
                                authResult.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
                            }
                        }
                        else
                        {
                            //
                            // Authentication really failed.
                            //
                            if ((m_agAuthMode == 3) && (bSwapped == false))
                            {
                                // Only in mode 3, on the first failure, the domain data's primary
                                // and secondary fields are swapped and the login is retried once
                                // with the swapped values.
                                Log.v(method, "Swapping primary and secondary auth for AGSE - might be a misconfigured gateway");
                                ((AgRsaDomainAuthnData)m_authnData).swapPrimaryAndSecondaryFields();
                                bRestartAuthn   = true;
                                bSwapped        = true;
                            }
                            else
                            {
                                Log.v(method, "Cookies not returned - failing with auth failed");
                                authResult.setTaskResult(AgAuthTaskResult.StatusAuthenticationFailed);
                            }
                        }
                    }
                    else
                    {
                        // A non-200 status on the credential post is treated as bad credentials,
                        // not as a protocol problem.
                        Log.v(method, "POST of credentials returned status code " + responseCode + " invalid credentials");
                        authResult.setTaskResult(AgAuthTaskResult.StatusAuthenticationFailed);
                    }
                }
            }
            catch (ProtocolException e)
            {
                Log.v(method, "Caught ProtocolException");
                // ProtocolException and UnsupportedEncodingException are IOException subclasses,
                // so catching them here turns them into statuses instead of letting them propagate
                // to authenticate.
                authResult.setTaskResult(AgAuthTaskResult.StatusProtocolException);
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                Log.v(method, "Caught UnsupportedEncodingException");
                // An encoding error is reported with the invalid-address status.
                authResult.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
                e.printStackTrace();
            }
        } while (bRestartAuthn);
    }

    private boolean processServerChallenge(HttpsURLConnection con, AgAuthResultStdEdition authResult)
    {
        String method = "startAgSeFormProcessing";
        boolean bRestartAuthn = false;

        try
        {
            //
            // Use the parser to determine the type of challenge presented by the server - either new PIN request
            // or next tokencode request.
            //
            int responseType = determineResponseType(con);
            // determineResponseType consumes this response's body, so the handlers below send
            // their own new POSTs rather than reading con again.
            switch (responseType)
            {
                case 1:
                {
                    //
                    // New PIN request page detected.
                    //
                    Log.v(method, "Detected new PIN request page");
                    bRestartAuthn = handleNewPinRequest(authResult);
                    break;
                }

                case 2:
                {
                    //
                    // Next tokencode request page detected.
                    //
                    Log.v(method, "Detected next tokencode request page");
                    bRestartAuthn = handleNextTokencodeRequest(authResult);
                    break;
                }

                default:
                {
                    Log.v(method, "This is neither a next tokencode nor a new PIN request - failing");
                    authResult.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
                    break;
                }
            }
        }
        catch (ParserException e)
        {
            e.printStackTrace();
            // Each exception is mapped to a status and false is returned, which ends the login
            // loop.
            authResult.setTaskResult(AgAuthTaskResult.StatusUnexpectedResponse);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            authResult.setTaskResult(AgAuthTaskResult.StatusInvalidAddress);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            authResult.setTaskResult(AgAuthTaskResult.StatusIoException);
        }

        return bRestartAuthn;
    }

    /**
     * Scans the script blocks of the response for an exact, case-sensitive marker and stops at the
     * first block that contains it; no match returns false.
     */
    private boolean isPinChangedSuccessfullyPage(HttpURLConnection con) throws ParserException
    {
        boolean bPinChanged = false;

        Parser parser = new Parser(con);
        // Unlike determineResponseType, this parse sets UTF-8 explicitly before extracting nodes.
        parser.setEncoding("UTF-8");

        NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(ScriptTag.class));

        int size = nodes.size();
        for (int i = 0; i < size; i++)
        {
            ScriptTag tag = (ScriptTag) nodes.elementAt(i);
            String scriptString = tag.getScriptCode();

            if (scriptString.contains("var PIN_change_succeeded = true"))
            {
                bPinChanged = true;
                break;
            }
        }

        return bPinChanged;
    }

    /**
     * Returns 1 for a new PIN form, 2 for a next tokencode form and 0 otherwise, going by input
     * tag names in document order. The first matching input wins: a page with inputs "user",
     * "pin", "next_token" yields 1. An input with no name attribute gives null, which
     * equalsIgnoreCase treats as no match.
     */
    private int determineResponseType(HttpsURLConnection con) throws ParserException
    {
        int responseType = 0;

        Parser parser = new Parser(con);
        NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(InputTag.class));

        String name;
        int size = nodes.size();
        for (int i = 0; (i < size) && (responseType == 0); i++)
        {
            name = ((InputTag) nodes.elementAt(i)).getAttribute("name");

            if (("next_token".equalsIgnoreCase(name)) || ("verify_next_token".equalsIgnoreCase(name)))
            {
                Log.v("determineResponseType", "Detected next tokencode request");
                responseType = 2;
            }
            else if (("pin".equalsIgnoreCase(name)) || ("verify_pin".equalsIgnoreCase(name)))
            {
                Log.v("determineResponseType", "Detected new pin page");
                responseType = 1;
            }
        }

        return responseType;
    }

    /**
     * Starts with restart set to true, so a non-200 reply or missing cookies leads to a full new
     * login pass; only success or a cancelled dialog returns false.
     */
    private boolean handleNextTokencodeRequest(AgAuthResultStdEdition authResult) throws MalformedURLException, IOException
    {
        String method = "handleNextTokencodeRequest";
        boolean bRestartAuthn = true;
        char newTokencodeString[];
        // The cookies from the partial-auth response are captured before the post so that they go
        // out with the tokencode submission.
        CookieKeyValuePair[] sessionCookie = authResult.getCookies();
        // A false return from the dialog is treated as the user cancelling.
        if (m_userInputCallback.displayNextTokencodeDialog() == true)
        {
            String nextTokencode = m_userInputCallback.getNextTokencode();
            newTokencodeString = buildNextTokencodeString(nextTokencode);
            HttpsURLConnection con = httpsPost(null, newTokencodeString, sessionCookie);

            int responseCode = con.getResponseCode();

            if (200 == responseCode)
            {
                // OK now just need to assert that the cookies_returned are valid and send home.
                Log.v(method, "POST of new tokencode returned 200 OK response code");

                // Refreshes both cookie fields from this reply; both must now be present for
                // success.
                getCookies(con, authResult);

                // If we got both the cookies back then it's good - send out a true 'all ok' response.
                if ((authResult.get_net6_cookie() != null) && (authResult.get_net6_user_session() != null))
                {
                    Log.v(method, "Authentication succeeded after next tokencode request");
                    authResult.setTaskResult(AgAuthTaskResult.StatusSuccess);
                    bRestartAuthn = false;
                }
                else
                {
                    Log.v(method, "Not all cookies were returned-expecting all cookies by this stage");
                }
            }
            else
            {
                Log.v(method, "POST of new tokencode returned invalid response of " + responseCode + " restarting authn");
            }
        }
        else
        {
            Log.v("handleNextTokencodeRequest", "User cancelled dialog");
            authResult.setTaskResult(AgAuthTaskResult.StatusUserCancelled);
            bRestartAuthn = false;
        }

        return bRestartAuthn;
    }

    /**
     * After a PIN change the server needs a new tokencode, so it is written into the
     * authentication data and the caller restarts the login, whose login string then carries it.
     * Returns false and sets the cancelled status if the dialog is dismissed.
     */
    private boolean getNextTokencodeAfterPinChangedSuccessfully(AgAuthResultStdEdition authResult)
    {
        String method = "handleNextTokencodeAfterPinChange";
        boolean bRestartAuth = false;

        if (m_userInputCallback.displayPinChangedSuccessfullyNextTokencodeDialog())
        {
            String nextTokenCode = m_userInputCallback.getNextTokencode();
            // Only two data types are handled: anything that is not AgRsaAuthnData is cast to
            // AgRsaDomainAuthnData.
            if (m_authnData instanceof AgRsaAuthnData)
            {
                ((AgRsaAuthnData) m_authnData).setTokenCode(nextTokenCode);
            }
            else
            {
                ((AgRsaDomainAuthnData) m_authnData).setTokenCode(nextTokenCode);
            }
            Log.v(method, "Got next tokencode will restart login process with new tokencode");
            bRestartAuth = true;
        }
        else
        {
            Log.v(method, "User cancelled dialog - ending");
            authResult.setTaskResult(AgAuthTaskResult.StatusUserCancelled);
        }


        return bRestartAuth;
    }

    /**
     * Posts the user's new PIN with the current session cookies, then reads the reply page to see
     * whether it was accepted. Accepted leads to a tokencode prompt and a restart, rejected
     * restarts the login (the server can then present the PIN form again), and a non-200 reply
     * returns false without changing the status.
     */
    private boolean handleNewPinRequest(AgAuthResultStdEdition authResult) throws MalformedURLException, IOException, ParserException
    {
        char newPinSubmitString[];
        boolean bRestartAuthentication = false;
        String method = "handleNewPinRequest";

        // Need all cookies at this point.
        CookieKeyValuePair[] sessionCookie = authResult.getCookies();

        // Display new PIN dialog.
        if (m_userInputCallback.displayNewPinDialog() == true)
        {
            // The PIN arrives as a char array and is only turned into a String when the post body
            // is built.
            char[] newPin = m_userInputCallback.getNewPin();

            // Now we need to force a new POST of the new PIN down.
            newPinSubmitString = buildNewPinString(newPin);

            // Sends the same cookies captured from the partial-auth response.
            HttpsURLConnection con = httpsPost(null, newPinSubmitString, sessionCookie);

            int responseCode = con.getResponseCode();

            if (200 == responseCode)
            {
                //
                // Received a 200 OK from the new PIN post.  Check now to see if the PIN was accepted by looking at the returned page.
                //
                Log.v(method, "Received 200 OK response code from post of new PIN - checking to see whether PIN was successfully changed");

                // Reads the body of this POST response; it is not read anywhere else.
                if (isPinChangedSuccessfullyPage(con))
                {
                    //
                    // Need a new token from the user to supply after the new PIN is set.
                    //
                    Log.v(method, "PIN was successfully changed - now need to get the next tokencode and relogin");
                    bRestartAuthentication = getNextTokencodeAfterPinChangedSuccessfully(authResult);
                }
                else
                {
                    //
                    // PIN was not changed successfully - try again.
                    //
                    Log.v(method, "NEW PIN was not accepted - failing - trying again");
                    bRestartAuthentication = true;
                }
            }
        }
        else
        {
            // User cancelled the dialog.
            Log.v("handleNewPinRequest", "User cancelled dialog");
            authResult.setTaskResult(AgAuthTaskResult.StatusUserCancelled);
        }

        return bRestartAuthentication;
    }

    /**
     * Puts the same PIN into both pin and verify_pin, unencoded; PIN 1234 gives
     * "...&pin=1234&verify_pin=1234&bgLogin=Log+On".
     */
    private char[] buildNewPinString(char[] newPin)
    {
        String newPinAsString = new String(newPin);

        String newPinString = "LoginType=Explicit&partial_authentication_cookie=&pin=%s&verify_pin=%s&bgLogin=Log+On";

        char newTokencodeString[] = String.format(newPinString, newPinAsString, newPinAsString).toCharArray();
        return newTokencodeString;
    }

    /**
     * Puts the tokencode into both next_token and verify_next_token as given; tokencode 123456
     * gives "...&next_token=123456&verify_next_token=123456&bgLogin=Log+On".
     */
    private char[] buildNextTokencodeString(String nextTokencode)
    {
        String nextTokencodeString = "LoginType=Explicit&partial_authentication_cookie=&next_token=%s&verify_next_token=%s&bgLogin=Log+On";

        char newTokencodeString[] = String.format(nextTokencodeString, nextTokencode, nextTokencode).toCharArray();
        return newTokencodeString;
    }

    /**
     * Returns true if any script block contains "prescan" in any letter case, stopping at the
     * first hit. A parse failure is only printed and yields false, so the login goes ahead as if
     * no pre-auth page was shown.
     */
    private boolean isPreAuthPage(HttpsURLConnection con)
    {
        boolean bResult = false;

        Parser parser;
        try
        {
            parser = new Parser(con);
            parser.setEncoding("UTF-8");

            NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter(ScriptTag.class));

            int size = nodes.size();
            for (int i = 0; (!bResult) && (i < size); i++)
            {
                ScriptTag tag = (ScriptTag)nodes.elementAt(i);

                String scriptString = tag.getScriptCode();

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

    private void getCookies(HttpsURLConnection con, AgAuthResultStdEdition authResult)
    {
        // Order matters: index 0 is read back as net6_cookie and index 1 as net6_user_session
        // below.
        CookieKeyValuePair[] cookieData = { new CookieKeyValuePair(NET6_COOKIE),
                                            new CookieKeyValuePair(NET6_USER_SESSION_COOKIE) };

        // The inherited overload fills in the values of the named pairs from the connection's
        // response.
        getCookies(con, cookieData);

        authResult.set_net6_cookie(cookieData[0].getValue());
        authResult.set_net6_user_session(cookieData[1].getValue());
    }

    /**
     * Empty override: the passed result is left as it is.
     */
    @Override
    public void clearSsessionState(AgAuthResult authResult)
    {
        // No state to clear for standard edition.
    }
}
