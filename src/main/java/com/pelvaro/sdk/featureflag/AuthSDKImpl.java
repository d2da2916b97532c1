/*
 * Adapts the abstract AuthSDK contract to static TokenProviderService calls. Most overrides
 * forward straight to one service method. The four token methods instead check their arguments,
 * call the sync, async or offline service variant, and route the returned Result through
 * handleResult. handleResult is the one place where a Result subtype becomes an AuthResult, with
 * any throwable wrapped in AuthenticationException. When it is given a callback it delivers the
 * AuthResult there as well as returning it. Async and offline requests reach it through
 * per-request lambdas, while the synchronous paths pass a null callback and use the returned
 * value.
 */
package com.pelvaro.sdk.featureflag;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.TokenProviderService;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.StoreInfo;
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthCallback;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.auth.model.SecondaryToken;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback;

/**
 * The implementation class for {@link AuthSDK}, backed by {@link TokenProviderService}.
 */
public class AuthSDKImpl extends AuthSDK {
  static private final Logger logger = Logger.getLogger("AuthSDKImpl");

  /**
   * Target of the lambda in getTokenAsyncImpl; it only reorders arguments into handleResult, so
   * the returned AuthResult is discarded and the caller sees the outcome through the callback
   * alone.
   */
  private static void handleAsyncResult(AuthCallback callback, Result result) {
    handleResult(result, callback);
  }

  /**
   * Behaves exactly like handleAsyncResult and serves the offline request path.
   */
  private static void handleOfflineResult(AuthCallback callback, Result result) {
    handleResult(result, callback);
  }

  /**
   * Handles the Result response from token provider service and get the details
   * out of Result object.
   */
  public static AuthResult handleResult(Result result,
                                 AuthCallback callback) {
    logger.enter("handleResult");
    // Defaults: the status starts as FAILURE and authResult as null. Most branches set the token,
    // exception or status, while the FailureResponse and unknown-type branches build authResult
    // themselves, which skips the generic construction below.
    SecondaryToken secondaryToken = null;
    Throwable exception = null;
    AuthResult.AuthResultStatus status = AuthResult.AuthResultStatus.FAILURE;
    AuthResult authResult = null;

    if (result instanceof Result.Success<?>) {
      // The Success payload must be a RequestTokenResponse or the cast throws ClassCastException;
      // only its token string is kept, wrapped in a SecondaryToken.
      secondaryToken = new SecondaryToken(((RequestTokenResponse)
          ((Result.Success<?>) result).getData()).getToken());
      status = AuthResult.AuthResultStatus.SUCCESS;
    } else if (result instanceof Result.Failure) {
      // Each failure kind keeps its throwable, and the status tells plain failure, cancellation
      // and cancellation while the app is in the background apart.
      exception = ((Result.Failure<?>) result).getThrowable();
      status = AuthResult.AuthResultStatus.FAILURE;
    } else if (result instanceof Result.Cancelled) {
      exception = ((Result.Cancelled<?>) result).getThrowable();
      status = AuthResult.AuthResultStatus.CANCELLED;
    } else if (result instanceof Result.CancelledAppInBackground) {
      exception = ((Result.CancelledAppInBackground) result).getThrowable();
      status = AuthResult.AuthResultStatus.CANCELLED_APP_IN_BACKGROUND;
    } else if (result instanceof Result.FailureResponse) {
      // A FailureResponse carries the raw response, its body and its error body, and the
      // AuthResult is built from those three values directly.
      status = AuthResult.AuthResultStatus.FAILURE_RESPONSE;
      Result.FailureResponse failureResult = (Result.FailureResponse) result;
      authResult = new AuthResult(failureResult.getResponse(),
          failureResult.getResponseBody(), failureResult.getErrorBody());
    } else {
      // Any other Result subtype yields a FAILURE result whose exception message names the
      // subtype's canonical class name.
      logger.critical("handleResult: Unknown result type!!!");
      authResult =
          new AuthResult(status, /*secondaryToken=*/null,
              new AuthenticationException(new Throwable("Unhandled response type = " +
                  result.getClass().getCanonicalName())));
    }

    // Wraps the raw throwable so callers only ever see AuthenticationException; it stays null on
    // success.
    AuthenticationException authException = null;
    if (exception != null) {
      authException = new AuthenticationException(exception);
    }

    // Only the Success, Failure, Cancelled and CancelledAppInBackground branches arrive here with
    // authResult still null.
    if (authResult == null) {
      authResult =
          new AuthResult(status, secondaryToken, authException);
    }

    // The callback is optional: sync callers pass null and read the return value, and the async
    // paths always supply one because their public methods reject a null callback.
    if (callback != null) {
      callback.callback(authResult);
    }
    logger.exit("handleResult", authResult.toString());
    return authResult;
  }

  @Override
  public void cleanDatabaseImpl() {
    TokenProviderService.cleanDatabase();
  }

  @Override
  public String getAMLStoreTypeImpl(String storeUrl) {
    // Makes the same service call as getAuthTypeForStoreUrlImpl.
    return TokenProviderService.getAuthTypeForStoreUrl(storeUrl);
  }

  @Override
  public StoreInfo getActiveStoreInfoFromCWALegacyImpl() {
    return TokenProviderService.getActiveStoreInfoFromCWALegacy();
  }

  @Override
  public Observable<StoreInfo> getActiveStoreInfoImpl() {
    return TokenProviderService.getActiveStoreInfo();
  }

  @Override
  public void getActiveStoreUrlAsyncImpl(ActiveStoreCallback callback) {
    TokenProviderService.getActiveStoreUrlAsync(callback);
  }

  @Override
  public String getActiveStoreUrlSyncImpl() {
    return TokenProviderService.getActiveStoreUrlSync();
  }

  @Override
  public void getAuthTypeForStoreUrlAsyncImpl(String storeUrl,
      CtxStoreAuthTypeCallback callback) {
    TokenProviderService.getAuthTypeForStoreUrlAsync(storeUrl, callback);
  }

  @Override
  public String  getAuthTypeForStoreUrlImpl(String storeUrl) {
    return TokenProviderService.getAuthTypeForStoreUrl(storeUrl);
  }

  @Override
  public String getSSOTokensImpl(String resource) {
    return TokenProviderService.getSSOTokens(resource);
  }

  @Override
  public void getTokenAsyncImpl(AuthRequest authRequest,
      AuthCallback authCallback) throws AuthenticationException {
    logger.enter("getTokenAsync", authRequest);

    // The check runs after the entry log and throws IllegalArgumentException, which is outside the
    // declared AuthenticationException.
    if (authRequest == null || authCallback == null) {
      throw new IllegalArgumentException("AuthRequest or AuthCallback cannot be null.");
    }

    // The inner catch turns any exception raised while submitting the request into
    // AuthenticationException. The outer finally logs the exit both on normal return and on that
    // rethrow.
    try {
      try {
        // This call only submits the request. Its Result later arrives through the lambda, which
        // converts it with handleResult and hands the AuthResult to authCallback.
        TokenProviderService.getTokenForRequestAsync(authRequest.getTokenRequestParams(),
            result -> handleAsyncResult(authCallback, result)
        );
      } catch (Exception e) {
        logger.error("Exception thrown from getTokenAsync.", e);
        throw new AuthenticationException("Failed to authenticateAsync with AuthManLite", e);
      }
    } finally {
      logger.exit("getTokenAsync");
    }
  }

  @Override
  public void getTokenOfflineAsyncImpl(AuthRequest authRequest,
      AuthCallback authCallback) throws AuthenticationException {
    logger.enter("getTokenOfflineAsync", authRequest);

    if (authRequest == null || authCallback == null) {
      throw new IllegalArgumentException(
          "Context or auth request or auth callback cannot be null.");
    }

    try {
      try {
        // Same flow as getTokenAsyncImpl, using the service's offline request variant.
        TokenProviderService.getTokenForRequestOfflineAsync(authRequest.getTokenRequestParams(),
            result -> handleOfflineResult(authCallback, result)
        );
      } catch (Exception e) {
        logger.error("Exception thrown from getTokenOfflineAsync.", e);
        throw new AuthenticationException("Failed to authenticateOfflineAsync with AuthManLite", e);
      }
    } finally {
      logger.exit("getTokenOfflineAsync");
    }
  }

  @Override
  public AuthResult getTokenSyncImpl(AuthRequest authRequest)
      throws AuthenticationException {
    logger.enter("getTokenSync", authRequest);

    if (authRequest == null) {
      throw new IllegalArgumentException("AuthRequest cannot be null.");
    }

    // Declared outside the try so the finally exit log can include it; it is still null there if
    // the service call or handleResult threw.
    AuthResult authResult = null;
    try {
      try {
        Result result =
            TokenProviderService.getTokenForRequestSync(authRequest.getTokenRequestParams());
        // Passes a null callback, so handleResult only returns the converted result.
        authResult = handleResult(result, null);
      } catch (Exception e) {
        logger.error("Exception thrown from getTokenSync.", e);
        throw new AuthenticationException("Failed to getTokenSync with AuthManLite", e);
      }
      return authResult;
    } finally {
      logger.exit("getTokenSync", authRequest, authResult);
    }
  }

  @Override
  public AuthResult getTokenSyncWithSanitizedAuthChallengeImpl(AuthRequest authRequest)
      throws AuthenticationException {
    logger.enter("getTokenSyncWithSanitizedAuthChallengeImpl", authRequest);

    if (authRequest == null) {
      throw new IllegalArgumentException("AuthRequest cannot be null.");
    }

    AuthResult authResult = null;
    try {
      try {
        // Same flow as getTokenSyncImpl, but calls the service's sanitized-auth-challenge variant.
        Result result =
            TokenProviderService.getTokenForRequestWithSanitizedAuthChallengeSync(
                authRequest.getTokenRequestParams());
        authResult = handleResult(result, null);
      } catch (Exception e) {
        logger.error("Exception thrown from getTokenForRequestWithSanitizedAuthChallengeSync.", e);
        throw new AuthenticationException("Failed to getTokenSyncWithSanitizedAuthChallengeImpl with AuthManLite", e);
      }
      return authResult;
    } finally {
      logger.exit("getTokenSyncWithSanitizedAuthChallengeImpl", authRequest, authResult);
    }
  }

  @Override
  public boolean isAMLSupportedForStoreUrlImpl(String storeUrl) {
    // Two service calls: resolve the store's auth type first, then ask whether that type is
    // supported.
    return TokenProviderService.isAuthTypeSupported(
        TokenProviderService.getAuthTypeForStoreUrl(storeUrl));
  }

  @Override
  public boolean isAuthTypeSupportedImpl(String authType) {
    return TokenProviderService.isAuthTypeSupported(authType);
  }

  @Override
  public void logoutImpl(String storeUrl) {
    TokenProviderService.logout(storeUrl);
  }

  @Override
  public void offlineLogoutImpl(String storeUrl) {
    TokenProviderService.offlineLogout(storeUrl);
  }

  @Override
  public void onAuthDomainChangedImpl(String url) {
    TokenProviderService.onAuthDomainChanged(url);
  }

  @Override
  public void setActiveStoreUrlImpl(String storeUrl) {
    TokenProviderService.setActiveStoreUrl(storeUrl);
  }

  @Override
  public boolean setSSOTokensImpl(String ssoTokens) {
    return TokenProviderService.setSSOTokens(ssoTokens);
  }
}
