/*
 * Authenticates a profile against a storefront and reports the outcome through
 * StorefrontAuthCallback. The public entry points check their arguments, then pick one of two
 * paths. If the profile already holds a primary token, a token-from-token task asks for a new
 * token. Otherwise a StorefrontAuthenticateTask runs a step loop: each step either returns a form,
 * which is shown and answered before the same callback starts the next task, or returns the
 * tokens. One SfCredentialChangeInfo and the optional ManagedAppArgs are shared across all steps
 * of a run.
 */
package com.pelvaro.client.authmanager.storefront;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsCredential;
import com.pelvaro.client.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.client.authmanager.storefront.genericforms.parser.GenericFormsParserUtils;
import com.pelvaro.client.authmanager.storefront.genericforms.uibuilder.GenericFormDisplayMode;
import com.pelvaro.client.authmanager.storefront.genericforms.uibuilder.GenericFormsDisplayDialog;
import com.pelvaro.client.authmanager.storefront.genericforms.uibuilder.GenericFormsLinearLayout;
import com.pelvaro.client.authmanager.storefront.genericforms.uibuilder.IGenericFormsCallbacks;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class StorefrontAuthenticator {
  private static final String TAG = "StorefrontAuthenticator";

  /**
   * Receives the final outcome of a run; failure and cancellation results carry no tokens.
   */
  public static interface StorefrontAuthCallback {
    void onStorefrontAuthSucceeded(ProfileData profile, StorefrontAuthResult result);

    void onStorefrontAuthFailed(ProfileData profile, StorefrontAuthResult result);

    void onStorefrontAuthCancelled(ProfileData profile);
  }

  /**
   * Same as the overload below with managedAppArgs passed as null, so no attempts are counted.
   */
  public static void authenticateWithStorefront(
      ProfileData profileData,
      HttpClientHelper.IExtendedHttpClient httpClient,
      CitrixAuthChallenge authChallenge,
      Map<String, String> dataMap,
      Activity hostActivity,
      AsyncTaskEventSinks.UIEventSink uiEventSink,
      final StorefrontAuthCallback completionCallback,
      final boolean bUseSamrtCard) {
    authenticateWithStorefront(profileData, httpClient, authChallenge, dataMap, hostActivity, uiEventSink,
        completionCallback, null, bUseSamrtCard);
  }

  /**
   * As above for a managed app's sign-in: each form answered counts as one attempt in managedAppArgs.
   */
  public static void authenticateWithStorefront(
      ProfileData profileData,
      HttpClientHelper.IExtendedHttpClient httpClient,
      CitrixAuthChallenge authChallenge,
      Map<String, String> dataMap,
      Activity hostActivity,
      AsyncTaskEventSinks.UIEventSink uiEventSink,
      final StorefrontAuthCallback completionCallback,
      final ManagedAppArgs managedAppArgs,
      final boolean bUseSamrtCard) {
    // hostActivity, uiEventSink and managedAppArgs are not checked here and may be null; every
    // other argument must be non-null.
    if (httpClient == null) {
      throw new IllegalArgumentException("httpClient");
    }
    if (profileData == null) {
      throw new IllegalArgumentException("profileData");
    }
    if (profileData.m_dsInfo == null) {
      throw new IllegalArgumentException("profileData.m_dsInfo");
    }

    if (authChallenge == null) {
      throw new IllegalArgumentException("authChallenge");
    }
    if (dataMap == null) {
      throw new IllegalArgumentException("dataMap");
    }
    if (completionCallback == null) {
      throw new IllegalArgumentException("completionCallback");
    }
    // A token only counts as present when both the response object and its getToken() value are
    // non-null. The token-from-token path ignores dataMap, managedAppArgs and bUseSamrtCard.
    if (profileData.m_dsInfo.primaryToken != null
        && profileData.m_dsInfo.primaryToken.getToken() != null) {
      // we already have a primary token, so use token-from-token
      innerAuthenticateWithStorefrontWithPrimaryToken(
          httpClient,
          profileData,
          profileData.m_dsInfo,
          authChallenge,
          profileData.m_dsInfo.primaryToken,
          hostActivity,
          uiEventSink,
          completionCallback);
    } else {
      // start from the beginning and attempt to authenticate up to obtaining a token
      innerAuthenticateWithStorefront(
          httpClient,
          profileData,
          profileData.m_dsInfo,
          authChallenge,
          dataMap,
          hostActivity,
          uiEventSink,
          completionCallback,
          managedAppArgs,
          bUseSamrtCard);
    }
  }

  /**
   * Builds the request from the store's token manager, gateway auth info and device id, then runs
   * a single StorefrontTokenFromTokenTask whose three outcomes map directly onto
   * completionCallback.
   */
  private static void innerAuthenticateWithStorefrontWithPrimaryToken(
      final HttpClient httpClient,
      final ProfileData profileData,
      final StorefrontInformation sfInfo,
      CitrixAuthChallenge authChallenge,
      RequestTokenResponse primaryToken,
      Activity hostActivity,
      AsyncTaskEventSinks.UIEventSink uiEventSink,
      final StorefrontAuthCallback completionCallback) {
    TokenFromTokenParams params =
        new TokenFromTokenParams(
            sfInfo.tokenManager,
            authChallenge,
            primaryToken,
            sfInfo.agAuthInfo,
            sfInfo.deviceMgmtInfo.deviceId,
            httpClient);
    TokenFromTokenCallback tokenCallback =
        new TokenFromTokenCallback() {

          @Override
          public void onTokenFromTokenAuthSucceeded(StorefrontAuthResult result) {
            // sfInfo.primaryToken is read when the task finishes, not when the request was built,
            // so the result carries whatever primary token the store holds at that moment.
            result.primaryToken =
                sfInfo
                    .primaryToken; // keep the existing primary token in the result

            completionCallback.onStorefrontAuthSucceeded(profileData, result);
          }

          @Override
          public void onTokenFromTokenAuthFailed(StorefrontAuthResult result) {
            completionCallback.onStorefrontAuthFailed(profileData, result);
          }

          @Override
          public void onTokenFromTokenAuthCancelled() {
            completionCallback.onStorefrontAuthCancelled(profileData);
          }
        };
    DelegatingAsyncTask.create(
            new StorefrontTokenFromTokenTask(uiEventSink, tokenCallback),
            IAsyncTask.Impl.getTaskLogger("StorefrontTokenFromToken."))
        .execute(new TokenFromTokenParams[] {params});
  }

  private static void innerAuthenticateWithStorefront(
      final HttpClientHelper.IExtendedHttpClient httpClient,
      final ProfileData profileData,
      final StorefrontInformation sfInfo,
      final CitrixAuthChallenge authChallenge,
      final Map<String, String> dataMap,
      final Activity hostActivity,
      final AsyncTaskEventSinks.UIEventSink uiEventSink,
      final StorefrontAuthCallback completionCallback,
      final ManagedAppArgs managedAppArgs,
      final boolean bUseSamrtCard) {
    // Null marks the first step of a run; each later step passes back the LoginRet returned by the
    // previous step, with the form answers attached.
    LoginRet authResultIn = null;
    StorefrontAuthenticateParams params =
        new StorefrontAuthenticateParams(
            httpClient, sfInfo, authChallenge, profileData, authResultIn, bUseSamrtCard);
    // Created once per run and captured by the callback, so a password change answered on an
    // earlier form is still reported when the token arrives in a later step.
    final SfCredentialChangeInfo credentialChangeInfo = new SfCredentialChangeInfo();
    // The same callback object handles every step, because each follow-up task is created with
    // callbackSelf.
    StorefrontAuthenticateCallback callback =
        new StorefrontAuthenticateCallback() {

          @Override
          public void onAuthenticationStepSucceeded(final LoginRet authResult) {
            switch (authResult.ProtocolState) {
              case FormReceived:
                {
                  // A form is shown only when parsing succeeded and the result is not ResultFail;
                  // every other form goes to the error branch below.
                  if ((GenericFormsParserUtils.getGenericFormsParserStatus(authResult.parser)
                          == GenericFormsParserUtils.ParserStatus.StatusSuccess)
                      && (GenericFormsParserUtils.getGenericFormsParserResult(authResult.parser)
                          != GenericFormsParserUtils.ParserResult.ResultFail)) {
                    GenericFormsLinearLayout genericFormLayoutOverride = null;
                    // Without a host activity no layout is inflated, and displayGenericForm
                    // receives null as the layout override.
                    if (hostActivity != null) {
                      LayoutInflater inflater = hostActivity.getLayoutInflater();
                      genericFormLayoutOverride =
                          (GenericFormsLinearLayout)
                              inflater.inflate(R.layout.genericformdialoglayout, null);
                    }
                    // Only the username entry of dataMap is offered as a pre-filled value; the
                    // full dataMap is passed separately.
                    Map<String, String> autoPopulate = new HashMap<String, String>();
                    String usernameStr = dataMap.get("username");
                    if (usernameStr != null) {
                      autoPopulate.put("username", usernameStr);
                    }

                    // Needed because inside the anonymous IGenericFormsCallbacks below, "this"
                    // refers to that object and not to the step callback.
                    final StorefrontAuthenticateCallback callbackSelf = this;

                    GenericFormDisplayMode displayMode;

                    displayMode = GenericFormDisplayMode.DisplayAllowAutoAnswer;
                    GenericFormsDisplayDialog.displayGenericForm(
                        hostActivity,
                        genericFormLayoutOverride,
                        authResult.parser,
                        dataMap,
                        autoPopulate,
                        displayMode,
                        new IGenericFormsCallbacks() {
                          @Override
                          public void onGenericFormOK(
                              GenericFormsParser parser,
                              Map<GenericFormsRequirement, String> inputMap,
                              Map<String, String> postParams) {

                            // if this is a password change form, pick up the new password

                            if (GenericFormsParserUtils.getGenericFormsParserResult(
                                    authResult.parser)
                                == GenericFormsParserUtils.ParserResult.ResultUpdateCredential) {
                              credentialChangeInfo.bPasswordChanged = true;
                              credentialChangeInfo.newPassword = getNewPasswordFromInputMap(inputMap);
                              if (credentialChangeInfo.newPassword == null) {
                                Log.d(
                                    TAG,
                                    "onAuthenticationStepSucceeded detected password change form with no password provided");
                              } else {
                                Log.d(
                                    TAG,
                                    "onAuthenticationStepSucceeded detected password change form with new password provided");
                              }
                            }
                            // The answers are stored on the same LoginRet, which becomes the input
                            // of the next step. With loginAction set to LoginAttempt, that step
                            // posts them. The loop continues until a token arrives, a step fails,
                            // or the form is cancelled.
                            authResult.postParams = postParams;
                            // Each answered form adds one attempt, whether or not it is accepted;
                            // with the first overload managedAppArgs is null and nothing is
                            // counted.
                            if (managedAppArgs != null) {
                              managedAppArgs.attempts++;
                            }

                            authResult.loginAction = ActionType.LoginAttempt;
                            StorefrontAuthenticateParams params =
                                new StorefrontAuthenticateParams(
                                    httpClient,
                                    sfInfo,
                                    authChallenge,
                                    profileData,
                                    authResult,
                                    bUseSamrtCard);
                            DelegatingAsyncTask.create(
                                    new StorefrontAuthenticateTask(
                                        uiEventSink, (StorefrontAuthenticateCallback) callbackSelf),
                                    IAsyncTask.Impl.getTaskLogger(
                                        "StorefrontAuthenticate(onGenericFormOK)."))
                                .execute(new StorefrontAuthenticateParams[] {params});
                          }

                          @Override
                          public void onGenericFormCancelled(GenericFormsParser parser) {
                            completionCallback.onStorefrontAuthCancelled(profileData);
                          }

                          @Override
                          public void onGenericFormOKnoUI(
                              GenericFormsParser parser, Map<String, String> postParams) {
                            // Same follow-up step as onGenericFormOK, but without the
                            // password-change check, so credentialChangeInfo is not updated here.
                            authResult.postParams = postParams;
                            if (managedAppArgs != null) {
                              managedAppArgs.attempts++;
                            }
                            authResult.loginAction = ActionType.LoginAttempt;
                            StorefrontAuthenticateParams params =
                                new StorefrontAuthenticateParams(
                                    httpClient,
                                    sfInfo,
                                    authChallenge,
                                    profileData,
                                    authResult,
                                    bUseSamrtCard);
                            DelegatingAsyncTask.create(
                                    new StorefrontAuthenticateTask(
                                        uiEventSink, (StorefrontAuthenticateCallback) callbackSelf),
                                    IAsyncTask.Impl.getTaskLogger("StorefrontAuthenticate(onGenericFormOKnoUI)."))
                                .execute(new StorefrontAuthenticateParams[] {params});
                          }

                          @Override
                          public void onGenericFormFailedNoUI(GenericFormsParser parser) {
                            // Unlike a failed step, this result has no sfInfo set, and its status
                            // marks a silent authentication failure.
                            StorefrontAuthResult result = new StorefrontAuthResult();
                            result.primaryToken = null;
                            result.secondaryToken = null;

                            result.status =
                                AsyncTaskStatus
                                    .StatusErrorSilentAuthFailed;

                            completionCallback.onStorefrontAuthFailed(profileData, result);
                          }
                        });
                  } else {
                    Log.e(
                        TAG,
                        "Received error form response with result = "
                            + GenericFormsParserUtils.getGenericFormsParserResult(authResult.parser)
                            + " and status = "
                            + GenericFormsParserUtils.getGenericFormsParserStatus(authResult.parser)
                            + " and log message = "
                            + authResult.parser.getLogMessage());
                    // Example: a form with a successful parse, ResultFail and an empty log message
                    // is reported as a cancellation, not as a failure. A non-empty message becomes
                    // a failure with StatusUnableToConnect.
                    if (TextUtils.isEmpty(authResult.parser.getLogMessage()))
                    // no log message means this is a user cancellation
                    {
                      Log.d(TAG, "Form had no log message so this is the same as cancellation");
                      completionCallback.onStorefrontAuthCancelled(profileData);
                    } else {
                      StorefrontAuthResult result = new StorefrontAuthResult();
                      result.primaryToken = null;
                      result.secondaryToken = null;

                      result.status = AsyncTaskStatus.StatusUnableToConnect;

                      completionCallback.onStorefrontAuthFailed(profileData, result);
                    }
                  }
                  return;
                } // end FormReceived case
              // Ends the loop: both tokens and the shared credentialChangeInfo go to the caller.
              // bPasswordChanged stays false unless a password-change form was answered during
              // this run.
              case TokenReceived:
                {
                  StorefrontAuthResult result = new StorefrontAuthResult();
                  result.sfInfo = sfInfo;
                  result.primaryToken = authResult.PrimaryToken;
                  result.secondaryToken = authResult.SecondaryToken;

                  result.status = AsyncTaskStatus.StatusSuccess;
                  result.credentialChangeInfo = credentialChangeInfo;
                  completionCallback.onStorefrontAuthSucceeded(profileData, result);

                  return;
                }
              // Other protocol states are only logged. No completion callback runs and no further
              // task is started.
              default:
                {
                  Log.e(TAG, "Unhandled switch case statement: " + authResult.ProtocolState.name());
                  return;
                }
            }
          }

          @Override
          public void onAuthenticationStepFailed(LoginRet authResult) {
            if (authResult.exception != null) {
              authResult.exception.printStackTrace();
            }
            // The status comes from the task's own asyncTaskResult, and sfInfo is attached so the
            // caller can see which store failed.
            StorefrontAuthResult result = new StorefrontAuthResult();
            result.primaryToken = null;
            result.secondaryToken = null;

            result.sfInfo = sfInfo;
            result.status = authResult.asyncTaskResult;

            completionCallback.onStorefrontAuthFailed(profileData, result);
          }

          @Override
          public void onAuthenticationStepCancelled() {
            completionCallback.onStorefrontAuthCancelled(profileData);
          }
        };
    // Starts the first step; every later step is started from the form callbacks above.
    DelegatingAsyncTask.create(
            new StorefrontAuthenticateTask(uiEventSink, callback),
            IAsyncTask.Impl.getTaskLogger("StorefrontAuthenticate."))
        .execute(new StorefrontAuthenticateParams[] {params});
  }

	private static String getNewPasswordFromInputMap(final Map<GenericFormsRequirement, String> inputMap) {
		String retVal = null;
		// returns the value of the first field whose credential type is "newpassword"
		for (Map.Entry<GenericFormsRequirement, String> entry : inputMap.entrySet()) {
			// Requirements without a credential object are skipped.
			GenericFormsCredential credentialObj = entry.getKey().credential;
			if (credentialObj != null) {
				if ("newpassword".equals(credentialObj.type))
        { 
          retVal = entry.getValue();
          break;
        }
      }
		}
		// Null when the map is empty or no field has type "newpassword".
		return retVal;
	}
}
