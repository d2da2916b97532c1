package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.GatewayInfo.AuthenticationType;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.ResourceProvider.Id;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.impl.AgeeLogon.AuthenticationResult;
import com.pelvaro.auth.impl.AgeeLogon.PreLogonData;
import com.pelvaro.auth.impl.AgeeLogon.SessionModeUpdater;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Performs a sequence of requests to authenticate with a gateway using the legacy protocol.
 */
public class AGLegacyAuthImpl implements SessionModeUpdater
{
   public AGLegacyAuthImpl(ResourceProvider resourceProvider)
   {
      if (resourceProvider == null)
         throw new NullPointerException("resourceProvider is null");

      m_formStrings = resourceProvider;
   }

   /**
    * Called to initiate an authentication session of this type.
    * @param authRequirementsFulfiller Used to inform the caller if any credentials are needed.
    * @param gatewayInfo Gateway-level settings.
    * @param requestParams Request-level settings.
    * @throws AuthManException If the logon sequence fails.
    */
   public AgAuthenticationData authenticate(AuthRequirementsFulfiller authRequirementsFulfiller, GatewayInfo gatewayInfo, InternalRequestParams requestParams) throws AuthManException
   {
      // Stash the parameters...
      m_authRequirementsFulfiller = authRequirementsFulfiller;
      m_requestParams = requestParams;

      // Cache the interesting parts of the only place where they're currently found...
      m_savedCredentialsManager = new SavedCredentialsManager(m_authRequirementsFulfiller);
      m_startUrl = gatewayInfo.getLogonPointUrl();
      m_authType = gatewayInfo.getAuthenticationType();
      m_authTypeWithoutCert = m_authType.getAuthTypeWithoutCert();

      Utils.block("AGLegacyAuthImpl.authenticate startUrl=%s authType=%s", m_startUrl, m_authType);

      // Cache the parts of our parameters that are used commonly.
      m_interactive = requestParams.getCallerParams().allowUI();

      m_authData = new AgAuthenticationData();
      m_authData.m_agProtocolType = AGAuthProtocolType.Legacy;
      m_authData.m_formsLogoffUrl = null;

      // Use a 'normalized' version of the startUrl, which we'll use for all subsequent requests.
      m_gatewayUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_startUrl, "/");

      // Only a TemporaryFailureException causes another pass; any other AuthManException tears the
      // session down and is rethrown, and success ends the loop.
      do
      {
         // Set to true if a failure requires that we start over from soup to nuts; again, starting
         // with a default/empty cookie jar.
         m_retryFromStart = false;
         Utils.block("SAGLegacyAuthImpl.authenticate starting logon Sequence");

         try
         {
            // Perform the logon sequence...
            doLogonSequence();
         }
         // A temporary failure is handled gently by tearing down and rebuilding our state.
         catch (TemporaryFailureException tfe)
         {
            Utils.amLog("Restarting the whole gateway logon sequence");
            // The gateway session is destroyed before the retry, and doLogonSequence then clears
            // this host's cookies, so the next pass starts from an empty state.
            agee().destroySession(m_currentProxyMode, requestParams.getCookieStore());
            m_retryFromStart = true;
         }
         catch (AuthManException ame)
         {
            // Clean up the session's state before passing the details of the failure to our caller.
            final String description = getContextStringForException();

            agee().destroySession(m_currentProxyMode, requestParams.getCookieStore());

            ame.addInfo(description);
            throw ame;
         }

         // Loop unless things went well.
      }
      while (m_retryFromStart);

      return m_authData;
   }

   private void doLogonSequence() throws AuthManException
   {
      m_requestParams.throwIfRequestAborted();

      // Always begin a logon sequence with a default/empty cookie jar.
      resetHttpState();
      m_http = new HttpTransaction(m_requestParams);

      // Perform the pre-logon stage...
      if (m_authType == GatewayInfo.AuthenticationType.CERT)
      {
         doCertOnlyLogon();
      }
      else if (m_authType == GatewayInfo.AuthenticationType.NONE)
      {
         doAnonymousLogon();
      }
      else
      {
         doPreLogon();
         // Checked between stages so an abort during pre-logon does not lead on to prompting the
         // user for credentials.
         m_requestParams.throwIfRequestAborted();
         doLogon();
      }

      // Perform the post-logon stage.
      doPostLogon();

      // All's well; fill out the remainder of the return information...
      m_authData.m_sessionGateway = m_gatewayUrl;
      m_authData.m_proxyMode = m_currentProxyMode;

      Utils.msg("m_authData=%s", m_authData);

      // Reached only when every stage has finished without throwing.
      m_savedCredentialsManager.onAuthSucceeded();
   }

   private void resetHttpState()
   {
      // Reset the start URL host's cookie jar (leaving those belonging to other hosts unmolested).
      getCookieStore().removeCookiesNotForDomain(m_startUrl.getHostName());
   }

   private FancyCookieStore getCookieStore()
   {
      return m_requestParams.getCookieStore();
   }

   private void doPreLogon() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.doPreLogon");

      // Validate the results we got back.
      m_preLogonData = agee().doLegacyPreLogon();

      // The auth type may be replaced by the gateway's self-declared one first, so the password
      // count is checked against the type actually in use.
      validateUpdateSelfDeclaredAuthType();
      validatePasswordCount();
   }

   private void doLogon() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.doLogon");
      do
      {
         CredentialMap credentialsToPost = getCredentials();
         // Cleared before posting so a failed post cannot leave the previous round's rejection
         // flag set.
         m_invalidCredentialsSupplied = false;
         postCredentials(credentialsToPost);
         processPostCredentialsResponse();
      }
      while (m_authData.m_sessionCookies == null);
   }

   private void doCertOnlyLogon() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.doCertOnlyLogon");
      AuthenticationResult authenticationResult = agee().doCertOnlyLogon(m_requestParams);
      if (TextUtils.isEmpty(authenticationResult.sessionCookies))
         throw AuthManException.protocolError("Cert-only gateway logon failed");

      m_authData.m_sessionCookies = authenticationResult.sessionCookies;
   }

   private void doAnonymousLogon() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.doAnonymousLogon");
      AuthenticationResult authenticationResult = agee().doAnonymousLogon(m_requestParams);
      if (TextUtils.isEmpty(authenticationResult.sessionCookies))
         throw AuthManException.protocolError("Anonymous gateway logon failed");

      m_authData.m_anonLogon = true;
      m_authData.m_sessionCookies = authenticationResult.sessionCookies;
   }

   private void doPostLogon() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.doPostLogon");
      AgeeLogon ageeLogon = agee();
      ageeLogon.doLegacyPostLogon(m_authRequirementsFulfiller, this, m_authData.m_sessionCookies, m_savedCredentialsManager.getUsername(), m_requestParams.getVpnSupport());
      m_authData.m_legacySetClientResponseBody = ageeLogon.getSetClientResponseBody();
   }

   private void postCredentials(CredentialMap credentialsToPost) throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.postCredentials");
      m_savedCredentialsManager.onFormPosted(m_currentForm, credentialsToPost);

      // Make sure the NSC_NAME cookie is deleted before performing the next request.
      getCookieStore().removeNamedCookie("NSC_NAME", m_gatewayUrl.getHostName());

      // Credentials go to the login URL; challenge responses go to the dialogue URL.
      String path = TextUtils.isEmpty(m_currentChallenge) ? "/cgi/login" : "/cgi/dlge";
      AMUrl currentUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_gatewayUrl, path);

      // Take advantage of the cookie state if we had one...
      m_http.resetButRetainCookieJar();
      m_http.setRequest(new HttpPost(currentUrl.toURI()));
      m_http.addHeaders(getCommonHeaders());
      m_http.setContentType("application/x-www-form-urlencoded");
      m_http.setPostData(credentialsToPost.toEntity());

      Utils.msg("Posting credentials to %s", m_http.getRequestUrl());

      m_http.sendAndReceive();
   }

   private void processPostCredentialsResponse() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.processPostCredentialsResponse");

      final int statusCode = m_http.getResponseStatusCode();

      // Both are reset before the status is examined, so a 302 leaves no challenge and the next
      // form asks for credentials again, and only a 302 can set the rejection flag.
      m_invalidCredentialsSupplied = false;
      m_currentChallenge = "";

      switch (statusCode)
      {
         case HttpStatus.SC_OK: // 200
            extractChallenge();
            // We should have a challenge; we know because we extracted it.

            break;

         case HttpStatus.SC_MOVED_TEMPORARILY: // 302 - Moved Temporarily (Found)
            // We know that we may have a request to invoke on the redirect page to generate (some of)
            // the session cookies.

            // Extract the session cookies and whether the credentials were rejected.
            AuthenticationResult authenticationResult = AgeeLogon.extractAuthenticationResult(m_http);

            m_authData.m_sessionCookies = authenticationResult.sessionCookies;
            m_invalidCredentialsSupplied = authenticationResult.invalidCredentialsSupplied;

            if (TextUtils.isEmpty(m_authData.m_sessionCookies))
            {
               // No session cookies means the credentials were refused or more is needed; the
               // redirect page is still fetched, and the loop in doLogon continues because
               // m_sessionCookies is empty.
               getRedirectPageCookiesForFailedLogon();
            }
            break;

         default:
            // This always throws, so the log lines below run only for 200 and 302.
            throwUnexpectedStatus(statusCode);
      }

      Utils.msg("m_currentChallenge=%s", m_currentChallenge);
      Utils.msg("m_invalidCredentialsSupplied=%s",  m_invalidCredentialsSupplied);
   }

   private void getRedirectPageCookiesForFailedLogon() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.getRedirectPageCookiesForFailedLogon");
      agee().getRedirectPageCookiesForFailedLogon();
   }

   private void extractChallenge() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.extractChallenge");

      // We expect the HTTP response data to contain a challenge, but it might not.

      String challenge = null;

      try
      {
         // A missing marker or a decode failure ends up as a null challenge and is reported as a
         // protocol error below rather than as the original exception.
         String rawChallenge = Utils.firstSubstringBetween(m_http.getUtf8Response(), "<div id=\"dialogueStr\">", "</div>");
         challenge = Utils.htmlDecode(rawChallenge).trim();
      }
      catch (AuthManException fe)
      {
         Utils.msg("Absorbing exception: %s", fe.getMessage());
      }

      // If we got something, keep it. If not, throw an exception.
      if (!TextUtils.isEmpty(challenge))
      {
         m_currentChallenge = challenge;
      }
      else if (TextUtils.isEmpty(challenge))
      {
         throw AuthManException.protocolError("The document returned by the server did not contain a challenge");
      }

      Utils.msg("m_currentChallenge=%s", m_currentChallenge);
   }

   private CredentialMap getCredentials() throws AuthManException
   {
      Utils.amLog("AGLegacyAuthImpl.getCredentials");

      m_currentForm = ChimeraForm.fromCannedData(getFormXml());
      m_savedCredentialsManager.onFormReceived(m_currentForm);

      CredentialMap rc = handleAccessDeniedChallenge();
      if (rc != null)
      {
         Utils.amLog("AGLegacyAuthImpl.getCredentials complete (accessDeniedCredentials case)");
      }
      else
      {
         // Automatic answers above still work without UI; anything that needs the user fails here
         // when interaction is not allowed.
         if (!m_interactive)
         {
            Utils.msg("Cannot display form - interaction not allowed");
            throw AuthManException.interactionNotAllowed();
         }

         // Record whether the form asks for a password.
         if (credentialsContainPasswordField(m_currentForm.getRequirements()))
            m_authData.m_passwordLogon = true;

         // A non-empty challenge means the gateway asked a follow-up question, so the form is
         // shown with its error message area enabled.
         boolean displayErrorMessage = !TextUtils.isEmpty(m_currentChallenge);
         AuthRequirements authRequirements = new AuthRequirements(m_currentForm.getRequirements(), m_currentForm.getParser().getCancelButtonText(), displayErrorMessage);
         CredentialMap userCredentials = m_authRequirementsFulfiller.fulfillAuthRequirements(authRequirements);

         // Take care of some login specific details.
         // Save away the username for possible pre-filling.
         if (userCredentials.contains("login"))
            m_previousUsernameValue = userCredentials.getSingleValue("login");

         // Remove 'submit' since it's useless (doesn't exist in the form, has no semantic meaning,
         // may contain a non-latin1 character).
         userCredentials.remove("submit");

         Utils.amLog("AGLegacyAuthImpl.getCredentials complete");
         rc = userCredentials;
      }

      return rc;
   }

   private static boolean credentialsContainPasswordField(GenericFormsRequirement[] requirements)
   {
      boolean rc = false;
      for (GenericFormsRequirement r : requirements)
      {
         if ("password".equals(r.credential.type))
         {
            rc = true;
            break;
         }
      }
      return rc;
   }

   /**
    * Handles an 'access denied' challenge by supplying a dummy response.
    * @return Non-null if a challenge indicates that the caller should automatically post.
    * @throws AuthManException If too many consecutive 'access denied' challenges were received.
    */
   private CredentialMap handleAccessDeniedChallenge() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.handleAccessDeniedChallenge");
      final CredentialMap rc;

      // Switch on the challenge text.
      if ("Access denied".equalsIgnoreCase(m_currentChallenge))
      {
         // Return a dummy response so that we retain the challenge on resubmit, so we can
         // handle extra attempts.
         Utils.msg("Found - using dummy response");
         m_accessDeniedChallengeCount++;

         // Limit to three access denied challenges just-in-case
         if (m_accessDeniedChallengeCount > 3)
            throw AuthManException.protocolError("The gateway returned an 'access denied' challenge %s times consecutively", m_accessDeniedChallengeCount);

         // Auto-post the dummy response.
         rc = new CredentialMap();
         rc.setSingleValue("response", "12345678");
      }
      else
      {
         Utils.msg("Not found - no action");
         m_accessDeniedChallengeCount = 0; // Reset.
         rc = null;
      }
      return rc;
   }

   private String getContextStringForException()
   {
      return Utils.format("During AGLegacyAuthImpl.authenticate to Gateway='%s'; current URL='%s'", 
                          m_startUrl, (m_http != null ? m_http.getRequestUrl() : "<none>"));
   }

   private void throwUnexpectedStatus(int statusCode) throws AuthManException
   {
      throw AuthManException.protocolError("Received an unexpected HTTP status %s from the gateway", statusCode);
   }

   private String getCurrentUsername()
   {
      // A non-empty client certificate username from pre-logon takes priority over whatever the
      // user typed last.
      return hasClientCertUsername() ? getClientCertUsername() : m_previousUsernameValue;
   }

   private String getClientCertUsername()
   {
      return m_preLogonData.m_clientCertUsername;
   }

   private boolean hasClientCertUsername()
   {
      return !TextUtils.isEmpty(getClientCertUsername());
   }
   
   /**
    * @return true if the results are plausible.
    */
   private boolean validatePreLogonData()
   {
      // Plausible when a client certificate username is present exactly when the auth type needs a
      // user certificate.
      return hasClientCertUsername() == m_authType.requiresUserCert();
   }

   private void validatePasswordCount() throws AuthManException
   {
      boolean rc = false;
      
      // Each branch lists the auth types whose legacy form can carry that many passwords; a count
      // of 0 is accepted for any type, and any count other than 0, 1 or 2 fails.
      if (m_preLogonData.m_passwordCount == 1)
      {
         rc = m_authTypeWithoutCert == GatewayInfo.AuthenticationType.DOMAIN
         || m_authTypeWithoutCert == GatewayInfo.AuthenticationType.SMS
         || m_authTypeWithoutCert == GatewayInfo.AuthenticationType.RSA;
      }
      else if (m_preLogonData.m_passwordCount == 2)
      {
         rc = m_authTypeWithoutCert == GatewayInfo.AuthenticationType.DOMAIN
         || m_authTypeWithoutCert == GatewayInfo.AuthenticationType.DOMAIN_AND_RSA
         || m_authTypeWithoutCert == GatewayInfo.AuthenticationType.SMS;
      }
      else if (m_preLogonData.m_passwordCount == 0)
      {
         rc = true;
      }

      if (!rc)
         throw AuthManException.protocolError("The password count reported by the gateway (%s) and the specified auth type (%s) are incompatible.", 
                                               m_preLogonData.m_passwordCount, this.m_authType);
   }

   private void validateUpdateSelfDeclaredAuthType() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.validateUpdateSelfDeclaredAuthType");

      // There's nothing more we can do if the self declared auth type isn't set.
      final String selfDeclaredAuthType = m_preLogonData.m_SelfDeclaredAuthtype;
      // A null value leaves the configured auth type unchanged; an unknown or unsupported value is
      // logged and also leaves it unchanged.
      if (selfDeclaredAuthType != null)
      {
         final AuthenticationType currentAuthType = m_authType;

         try
         {
            m_authType = ParseValidateSelfDeclaredAuthType(selfDeclaredAuthType);
            m_authTypeWithoutCert = m_authType.getAuthTypeWithoutCert();

            if (currentAuthType != m_authType)
            {
               // This is not considered an error case in the FTU flow.
               Utils.amLog("The self declared auth type (%s) does not match the one originally given (%s). This is normal in the FTU flow.", m_authType, currentAuthType);
            }

            Utils.msg("m_AuthType=%s", m_authType);
            Utils.msg("m_authTypeWithoutCert=%s", m_authTypeWithoutCert);
         }
         catch (FormatException fe)
         {
            // Not an error
            Utils.amWarn("Unknown or unsupported self declared gateway auth type: '%s' Not altering the current auth type.", selfDeclaredAuthType);
         }
      }
   }

   /**
    * Accepts only the types that have a legacy logon path; CERT and NONE, and any other parsed
    * value, raise a FormatException, so authenticate never switches to them from this value.
    */
   public static AuthenticationType ParseValidateSelfDeclaredAuthType(String authTypeString) throws FormatException
   {
      AuthenticationType aType = AuthenticationType.Parse(authTypeString);

      switch (aType)
      {
         // Simple case
         case RSA:
         case SMS:
         case DOMAIN:

         // Multiple factor cases
         case DOMAIN_AND_RSA:

         // STA + Multiple factor cases
         case CERT_AND_DOMAIN:
         case CERT_AND_RSA:
            return aType;
      }

      throw  AuthManException.formatError("Unsupported self declared authentication type: %s", aType);
   }

   protected String getFormXml() throws AuthManException
   {
      Utils.block("AGLegacyAuthImpl.getFormXml");

      Utils.msg("m_AuthType=%s", m_authType);
      Utils.msg("m_currentChallenge=%s", m_currentChallenge);

      StringBuilder sb = new StringBuilder();
      // Notes:
      // * <challenge> is in m_currentChallenge
      // * password counts must match the auth type (validated earlier)
      String heading = "more-info";

      // It's a request for credentials if we got no challenge.
      if (TextUtils.isEmpty(m_currentChallenge))
      {
         // The certificate part is removed before choosing, so CERT_AND_DOMAIN builds the DOMAIN
         // form and CERT_AND_RSA builds the RSA form; plain CERT reaches here only through a bad
         // state and is a system error.
         switch (m_authTypeWithoutCert)
         {
            case RSA:
               // Generate a username/passcode form.
               Utils.msg("Generating a username/passcode form");
               sb.append(getHeadingXml());
               sb.append(getUsernameXml());
               sb.append(getPasscodeXml());
               sb.append(getErrorMessageXml());
               sb.append(getSumbitButtonXml());
               break;

            case SMS:
               // Generate an SMS (username/password) form.
               Utils.msg("Generating an SMS (username/password) form");

               sb.append(getHeadingXml());
               sb.append(getUsernameXml());
               sb.append(getPasswordXml());
               sb.append(getErrorMessageXml());
               sb.append(getSumbitButtonXml());
               break;

            case DOMAIN:
               // Generate a username/password form.
               Utils.msg("Generating a username/password form");

               sb.append(getHeadingXml());
               sb.append(getUsernameXml());
               sb.append(getPasswordXml());
               sb.append(getErrorMessageXml());
               sb.append(getSumbitButtonXml());
               break;

            case DOMAIN_AND_RSA:
               // Generate an username/password/passcode form.
               Utils.msg("Generating a username/password/passcode form");

               sb.append(getHeadingXml());
               sb.append(getUsernameXml());
               sb.append(getPasswordXml());
               sb.append(getPasscodeXml());
               sb.append(getErrorMessageXml());
               sb.append(getSumbitButtonXml());
               break;

            case CERT:
            case CERT_AND_DOMAIN:
            case CERT_AND_RSA:
            default:
               throw  AuthManException.systemError("There is no canned XML for the given auth type");
         }
      }
      else
      {
         // Generate a challenge form.
         Utils.msg("Generating a challenge form");

         heading = "update-credentials";
         sb.append(getHeadingXml());
         sb.append(getChallengeAndResponseXml());
         sb.append(getSumbitButtonXml());
      }

      // The heading is "more-info" for a credentials form and "update-credentials" for a challenge
      // form.
      return UIUtils.getFormXml(heading, m_formStrings.getString(Id.IDS_CANCEL_BUTTON_LABEL), sb.toString());
   }

   private void addExtraAuthRequestHeaders(ArrayList<Header> headers)
   {
      // Add any extra headers.
      Map<String,String> hdrs = m_requestParams.getExtraHeadersForAuthRequests();
      if (hdrs != null)
      {
         for (Map.Entry<String, String> entry : hdrs.entrySet())
            headers.add(new BasicHeader(entry.getKey(), entry.getValue()));
      }
   }

   private Header[] getCommonHeaders()
   {
      ArrayList<Header> headers = Gateway.getCommonGatewayHeadersList(m_gatewayUrl);
      addExtraAuthRequestHeaders(headers);
      return headers.toArray(new Header[headers.size()]);
   }

   private AgeeLogon agee()
   {
      // A new AgeeLogon is built on each call around the current transaction and headers, so no
      // state is kept between calls.
      return new AgeeLogon(m_http, getCommonHeaders(), m_gatewayUrl, m_formStrings);
   }

   private String getErrorMessageXml()
   {
      String rc = "";

      // Shown only after the gateway has rejected the previous post, with wording that lists the
      // secrets the current auth type asks for.
      if (m_invalidCredentialsSupplied)
      {
         // Use the appropriately generic message for the specific auth type.
         final Id resourcesId;

         switch (m_authTypeWithoutCert)
         {
            case RSA:
               resourcesId = Id.IDS_INVALID_USERNAME_OR_PASSCODE_WARNING;
               break;

            case SMS:
               resourcesId = Id.IDS_INVALID_USERNAME_OR_PASSWORD_WARNING; // The default.
               break;

            case DOMAIN_AND_RSA:
               resourcesId = Id.IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING;
               break;

            default:
               resourcesId = Id.IDS_INVALID_USERNAME_OR_PASSWORD_WARNING;
               break;
         }

         rc = UIUtils.getMessageXml("error", m_formStrings.getString(resourcesId));
      }

      return rc;
   }

   private String getSumbitButtonXml()
   {
      // Change the button wording as needed for the second phase of interaction.
      final Id idsButtonLabel = TextUtils.isEmpty(m_currentChallenge) ? Id.IDS_LOGON_BUTTON_LABEL : Id.IDS_OK_BUTTON_LABEL;

      return UIUtils.getButtonXml("submit", m_formStrings.getString(idsButtonLabel));
   }

   private String getPasswordXml()
   {
      // When the password is in addition to an RSA passcode it is posted as the second password.
      final String credentialName = m_authTypeWithoutCert == AuthenticationType.DOMAIN_AND_RSA ? s_CredentialId_SecondPassword : s_CredentialId_Password;

      // If they gave us a pre-logon count of two, then we have two passwords,
      // even when the auth type is just "domain"
      final boolean useLabelTwo = m_authTypeWithoutCert == AuthenticationType.DOMAIN && m_preLogonData.m_passwordCount == 2;

      return UIUtils.getPasswordXml(credentialName, m_formStrings.getString(useLabelTwo ? Id.IDS_PASSWORD1_LABEL : Id.IDS_PASSWORD_LABEL));
   }

   private String getPasscodeXml()
   {
      // The passcode always posts under "passwd", which is why the password field moves to
      // "passwd1" when both appear in one form.
      return UIUtils.getPasscodeXml(s_CredentialId_Password, m_formStrings.getString(Id.IDS_PASSCODE_LABEL));
   }

   private String getUsernameXml()
   {
      return UIUtils.getUsernameXml(s_CredentialId_Username, m_formStrings.getString(Id.IDS_USERNAME_LABEL), getCurrentUsername(), false);
   }

   private String getHeadingXml()
   {
      if (!TextUtils.isEmpty(m_currentChallenge))
         return UIUtils.getHeadingXml(m_formStrings.getString(Id.IDS_CHALLENGE_HEADING));
      else
         return "";
   }

   private String getChallengeAndResponseXml()
   {
      // Encode the challenge.
      return UIUtils.getTextCredentialXml(s_CredentialId_Response, Utils.htmlEncode(m_currentChallenge));
   }

   @Override
   public void setCurrentProxyMode(GatewayProxyMode proxyMode)
   {
      m_currentProxyMode = proxyMode;
   }

   @Override
   public void setVpnCapable(boolean value)
   {
      // Called back during doLegacyPostLogon, after m_authData has been created for this
      // authenticate call.
      m_authData.m_vpnCapable = value;
   }

   @Override
   public void setVpnConfigFileLocation(String value)
   {
      m_authData.m_vpnConfigFileLocation = value;
   }

   protected AuthenticationType m_authType = AuthenticationType.NONE;
   protected AuthenticationType m_authTypeWithoutCert = AuthenticationType.NONE;
   
   // Runtime values
   private GatewayProxyMode m_currentProxyMode = GatewayProxyMode.ENTCVPN;

   protected PreLogonData m_preLogonData;

   protected String m_currentChallenge = "";

   // The last username entered, used for pre-filling.
   private String m_previousUsernameValue = "";

   private ResourceProvider m_formStrings;

   // Whether interaction is allowed by the caller of authenticate().
   private boolean m_interactive;

   // Reset for each new attempt of the complete login request.
   private boolean m_retryFromStart;

   // HTTP post parameter names.
   private static final String s_CredentialId_Response = "response";

   private static final String s_CredentialId_Submit = "submit";
   private static final String s_CredentialId_Username = "login";

   private static final String s_CredentialId_Password = "passwd";
   private static final String s_CredentialId_SecondPassword = "passwd1";

   protected boolean m_invalidCredentialsSupplied;

   // Counter to limit access denied challenge loop from going forever.
   private int m_accessDeniedChallengeCount = 0;

   private AuthRequirementsFulfiller m_authRequirementsFulfiller;

   // Request-level settings.
   private InternalRequestParams m_requestParams;

   // The HTTP agent currently in use...
   private HttpTransaction m_http;

   // The form received for requirement processing.
   private ChimeraForm m_currentForm;

   // Normalized gateway URL used for all requests after the start.
   private AMUrl m_gatewayUrl;

   // Used to capture relevant properties.
   private AMUrl m_startUrl;

   // Used to capture return values
   private AgAuthenticationData m_authData;

   // Tracks saved credentials across the logon.
   private SavedCredentialsManager  m_savedCredentialsManager;
}
